// Stand-in for the VMD reader's MmdException, which no registry serves: a file that is not a VMD motion.
package jp.nyatla.nymmd;

public class MmdException extends Exception {
    public MmdException(String message) {
        super(message);
    }
}

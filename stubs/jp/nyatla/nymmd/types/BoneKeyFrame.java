// Stand-in for the VMD reader's BoneKeyFrame, which no registry serves: one key of a bone's motion.
package jp.nyatla.nymmd.types;

import org.joml.Vector3f;

public class BoneKeyFrame {
    public float fFrameNo;
    public Vector3f vec3Position = new Vector3f();
}

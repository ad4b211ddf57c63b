// Stand-in for the VMD reader's MotionData, which no registry serves: the key frames of one bone.
package jp.nyatla.nymmd.types;

public class MotionData {
    public String szBoneName;
    public int ulNumKeyFrames;
    public BoneKeyFrame[] pKeyFrames;
}

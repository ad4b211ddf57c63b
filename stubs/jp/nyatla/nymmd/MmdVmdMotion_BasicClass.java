// Stand-in for the VMD reader's motion class, which no registry serves. It parses the bone key frames of a VMD
// file: little-endian; a 30-byte signature and the model name; a uint32 count of bone keys, each 111 bytes (a
// 15-byte Shift_JIS bone name, a uint32 frame number, three floats of position, four of rotation and 64 bytes
// of interpolation). The sections after the bone keys are not read.
package jp.nyatla.nymmd;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.nyatla.nymmd.types.BoneKeyFrame;
import jp.nyatla.nymmd.types.MotionData;

public class MmdVmdMotion_BasicClass {
    private static final Charset SHIFT_JIS = Charset.forName("Shift_JIS");

    private final MotionData[] motionDataArray;
    private float maxFrame;

    public MmdVmdMotion_BasicClass(InputStream stream) throws MmdException, IOException {
        ByteBuffer buf = ByteBuffer.wrap(stream.readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
        String signature = readString(buf, 30, StandardCharsets.US_ASCII);
        if (signature.equals("Vocaloid Motion Data 0002")) {
            buf.position(buf.position() + 20);
        } else if (signature.equals("Vocaloid Motion Data file")) {
            buf.position(buf.position() + 10);
        } else {
            throw new MmdException("Not a VMD motion file: " + signature);
        }

        long count = Integer.toUnsignedLong(buf.getInt());
        Map<String, List<BoneKeyFrame>> keysByBone = new LinkedHashMap<>();
        for (long i = 0; i < count; i++) {
            String boneName = readString(buf, 15, SHIFT_JIS);
            BoneKeyFrame key = new BoneKeyFrame();
            key.fFrameNo = Integer.toUnsignedLong(buf.getInt());
            key.vec3Position.set(buf.getFloat(), buf.getFloat(), buf.getFloat());
            // Skip the rotation quaternion and the interpolation table.
            buf.position(buf.position() + 16 + 64);
            keysByBone.computeIfAbsent(boneName, k -> new ArrayList<>()).add(key);
            maxFrame = Math.max(maxFrame, key.fFrameNo);
        }

        motionDataArray = keysByBone.entrySet().stream().map(entry -> {
            MotionData data = new MotionData();
            data.szBoneName = entry.getKey();
            data.pKeyFrames = entry.getValue().toArray(BoneKeyFrame[]::new);
            data.ulNumKeyFrames = data.pKeyFrames.length;
            return data;
        }).toArray(MotionData[]::new);
    }

    /** Read a fixed-size field, up to its first NUL byte. */
    private static String readString(ByteBuffer buf, int size, Charset charset) {
        byte[] bytes = new byte[size];
        buf.get(bytes);
        int end = 0;
        while (end < size && bytes[end] != 0) end++;
        return new String(bytes, 0, end, charset);
    }

    public MotionData[] refMotionDataArray() {
        return motionDataArray;
    }

    public float getMaxFrame() {
        return maxFrame;
    }
}

package com.dw.standin;

import com.dw.bcap.base.TPoint;
import com.dw.bcap.base.TRect;
import com.dw.bcap.photoengine.TPhotoEditor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native side of TPhotoEditor.TPointMapping: maps a point of the shown picture (cropped,
 * turned, then mirrored) back to the source picture. Its caller (BPhotoEngine) passes the rotation and the flip
 * as the first two arguments, then the crop rect and the source size.
 */
@Implements(TPhotoEditor.TPointMapping.class)
public class ShadowTPointMapping {
    @RealObject
    private TPhotoEditor.TPointMapping mReal;

    @Implementation
    protected void nativeInit(int rotation, int flip, TRect cropRect, int outW, int outH) {
        TNativeHeap.bind(mReal, new int[] {((rotation % 360) + 360) % 360, flip, cropRect.left, cropRect.top,
                cropRect.getWidth(), cropRect.getHeight(), outW, outH});
    }

    @Implementation
    protected int nativeMapping(TPoint src, TPoint dst) {
        int[] m = (int[]) TNativeHeap.of(mReal);
        if (m == null || src == null) {
            return -2;
        }
        int cw = m[4];
        int ch = m[5];
        // the mirror is undone in the shown picture's size, then the turn
        int sx = (m[1] & TPhotoEditor.FLIP_HORI) != 0 ? (m[0] % 180 != 0 ? ch : cw) - src.x : src.x;
        int sy = (m[1] & TPhotoEditor.FLIP_VERT) != 0 ? (m[0] % 180 != 0 ? cw : ch) - src.y : src.y;
        int x;
        int y;
        if (m[0] == 90) {
            x = sy;
            y = ch - sx;
        } else if (m[0] == 180) {
            x = cw - sx;
            y = ch - sy;
        } else if (m[0] == 270) {
            x = cw - sy;
            y = sx;
        } else {
            x = sx;
            y = sy;
        }
        dst.x = PhotoEdit.clamp(x + m[2], 0, Math.max(0, m[6] - 1));
        dst.y = PhotoEdit.clamp(y + m[3], 0, Math.max(0, m[7] - 1));
        return 0;
    }

    @Implementation
    protected void nativeUninit() {
        TNativeHeap.bind(mReal, null);
    }
}

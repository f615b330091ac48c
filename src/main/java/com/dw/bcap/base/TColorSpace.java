/*
 * Packs pixel formats into int codes by OR-ing bit fields. The top nibble picks a family (gray,
 * RGB, palette, RGBT, RGBA, YUV or others) and bits 24–27 a bit-count index. Bits 12–14 hold order
 * flags, and the low 12 bits hold per-channel widths for RGB, or subsampling factors and variant
 * flags for YUV. Named formats are built once from the bases, flags and the TPAF_MAKE_* helpers,
 * so each is a single int compared by equality, as TBitmap does with B8G8R8A8. TRGB, TRGBA and the
 * TRGB_* getters pack and unpack 8-bit channels with red in the lowest byte.
 */
package com.dw.bcap.base;

public final class TColorSpace
{
    /**
     * Family bases occupy only bits 28–30 and never the sign bit, so masking any code with
     * 0x70000000 gives its family value.
     */
    public final static int TPAF_GRAY_BASE   =    0x60000000;
    public final static int TPAF_RGB_BASE    =    0x10000000;
    public final static int TPAF_RGBP_BASE   =    0x40000000;
    public final static int TPAF_RGBT_BASE   =    0x20000000;
    public final static int TPAF_RGBA_BASE   =    0x30000000;
    public final static int TPAF_YUV_BASE    =    0x50000000;

    /*BitCount*/
    public final static int TPAF_1BITS   =    0x01000000;
    /**
     * Bit counts are stored as indices, not bit numbers: 8 bits is 4 and 32 bits is 7, in bits
     * 24–27.
     */
    public final static int TPAF_2BITS   =    0x02000000;
    public final static int TPAF_4BITS   =    0x03000000;
    public final static int TPAF_8BITS   =    0x04000000;
    public final static int TPAF_16BITS  =    0x05000000;
    public final static int TPAF_24BITS  =    0x06000000;
    public final static int TPAF_32BITS  =    0x07000000;

    /*Component order*/
    public final static int TPAF_BGR     =    0x00001000;

    /**
     * Alpha-last flag. Combined with TPAF_BGR it turns the A8R8G8B8 code into A8B8G8R8.
     */
    public final static int TPAF_XXXA    =    0x00004000;
    public final static int TPAF_BT601_YUV   = 0x00000000;
    public final static int TPAF_BT709_YUV   = 0x00002000;
    /**
     * The YCbCr and BT709 flags reuse bits 12–13, so TPAF_BT601_YCBCR has the same value as
     * TPAF_BGR; the two can only be told apart by the family bits.
     */
    public final static int TPAF_BT601_YCBCR   = 0x00001000;
    public final static int TPAF_BT709_YCBCR   = 0x00003000;

    /**< YUV 格式的变种，例如UYVY,VYUY,YVYU */
    public final static int TPAF_YUV_VU      =    0x00000200;
    /**
     * The YUV variant flags sit in bits 8–11, the bits RGB codes use for the red width, so they
     * are distinct only under the YUV base.
     */
    public final static int TPAF_YUV_UVY     =    0x00000400;
    public final static int TPAF_YUV_Y1Y0    =    0x00000100;

    /**< YUV 格式的Planar表示 */
    public final static int TPAF_YUV_PLANAR  =    0x00000800;

    /**< 其他格式 */
    public final static int TPAF_OTHERS      =    0x70000000;
    /**
     * Other-format codes are sequential values under TPAF_OTHERS rather than combinations of
     * flags.
     */
    public final static int TPAF_OTHERS_DCT   =   0x70000001;
    public final static int TPAF_OTHERS_NV21   =  0x70000002;
    public final static int TPAF_OTHERS_NV12   =  0x70000003;


    /**
     * Gray and palette codes carry only the family and the bit count, e.g. TPAF_GRAY8 = 0x60000000
     * | 0x04000000 = 0x64000000.
     */
    public final static int TPAF_GRAY1       =  (TPAF_GRAY_BASE | TPAF_1BITS );
    public final static int TPAF_GRAY2       =  (TPAF_GRAY_BASE | TPAF_2BITS );
    public final static int TPAF_GRAY4       =  (TPAF_GRAY_BASE | TPAF_4BITS );
    public final static int TPAF_GRAY8       =  (TPAF_GRAY_BASE | TPAF_8BITS );
    public final static int TPAF_GRAY16      =  (TPAF_GRAY_BASE | TPAF_16BITS);

    public final static int TPAF_RGB1_PAL    =    (TPAF_RGBP_BASE | TPAF_1BITS);
    public final static int TPAF_RGB4_PAL    =    (TPAF_RGBP_BASE | TPAF_4BITS);
    public final static int TPAF_RGB8_PAL    =    (TPAF_RGBP_BASE | TPAF_8BITS);

    /**
     * The channel widths are computed by static methods during class initialization; Java allows
     * calling them before their declaration.
     */
    public final static int TPAF_RGB16_TR5G5B5   = (TPAF_RGBT_BASE | TPAF_16BITS |
            TPAF_MAKE_R(5) | TPAF_MAKE_G(5) | TPAF_MAKE_B(5));
    public final static int TPAF_RGB16_R4G4B4    = (TPAF_RGB_BASE | TPAF_16BITS |
            TPAF_MAKE_R(4) | TPAF_MAKE_G(4) | TPAF_MAKE_B(4));
    public final static int TPAF_RGB16_R5G6B5    = (TPAF_RGB_BASE | TPAF_16BITS |
            TPAF_MAKE_R(5) | TPAF_MAKE_G(6) | TPAF_MAKE_B(5));
    public final static int TPAF_RGB16_R5G5B5    = (TPAF_RGB_BASE | TPAF_16BITS |
            TPAF_MAKE_R(5) | TPAF_MAKE_G(5) | TPAF_MAKE_B(5));

    public final static int TPAF_RGB16_B5G6R5    = (TPAF_RGB16_R5G6B5 | TPAF_BGR);
    public final static int TPAF_RGB16_B5G5R5    = (TPAF_RGB16_R5G5B5 | TPAF_BGR);
    public final static int TPAF_RGB16_B4G4R4    = (TPAF_RGB16_R4G4B4 | TPAF_BGR);

    public final static int TPAF_RGB24_R8G8B8    = (TPAF_RGB_BASE | TPAF_24BITS |
            TPAF_MAKE_R(8) | TPAF_MAKE_G(8) | TPAF_MAKE_B(8));
    public final static int TPAF_RGB24_R6G6B6    = (TPAF_RGB_BASE | TPAF_24BITS |
            TPAF_MAKE_R(6) | TPAF_MAKE_G(6) | TPAF_MAKE_B(6));
    public final static int TPAF_RGB24_TR6G6B6   = (TPAF_RGB_BASE | TPAF_24BITS |
            TPAF_MAKE_R(5) | TPAF_MAKE_G(5) | TPAF_MAKE_B(5));

    public final static int TPAF_RGB24_B8G8R8    = (TPAF_RGB24_R8G8B8 | TPAF_BGR);
    public final static int TPAF_RGB24_B6G6R6    = (TPAF_RGB24_R6G6B6 | TPAF_BGR);

    public final static int TPAF_RGB32_R8G8B8    = (TPAF_RGB_BASE | TPAF_32BITS |
            TPAF_MAKE_R(8) | TPAF_MAKE_G(8) | TPAF_MAKE_B(8));
    public final static int TPAF_RGB32_A8R8G8B8  = (TPAF_RGBA_BASE | TPAF_32BITS |
            TPAF_MAKE_R(8) | TPAF_MAKE_G(8) | TPAF_MAKE_B(8));

    public final static int TPAF_RGB32_B8G8R8    = (TPAF_RGB32_R8G8B8   | TPAF_BGR);
    /**
     * Worked value: 0x30000000 | 0x07000000 | 0x700 | 0x70 | 0x7 | 0x1000 = 0x37001777, the code
     * TBitmap requires for copy and for Android conversion.
     */
    public final static int TPAF_RGB32_B8G8R8A8  = (TPAF_RGB32_A8R8G8B8 | TPAF_BGR);
    public final static int TPAF_RGB32_R8G8B8A8  = (TPAF_RGB32_A8R8G8B8 | TPAF_XXXA);
    public final static int TPAF_RGB32_A8B8G8R8  = (TPAF_RGB32_R8G8B8A8 | TPAF_BGR);

    /**< In YUV format, H is number of input samples to get one output Cb/Cr or U/V,
     and V is number of input lines to get one output Cb/Cr or U/V.
     For example, H and V is 2 in format NV12(YUV420) or
     H is 2 and V is 1 in format NV16(YUV422)
     */
    public final static int TPAF_MAKE_H(int x)  {return (x-1)<<4; }
    /**
     * Both factors are stored minus one, H in bits 4–7 and V in bits 0–3, the same bits
     * TPAF_MAKE_G and TPAF_MAKE_B use. A factor of 1 adds nothing, so TPAF_YUV equals
     * TPAF_YUV_BASE.
     */
    public final static int TPAF_MAKE_V(int x)  {return (x-1)<<0; }

    /** 创建一个32位的颜色值，低24位表示RGB，
     * 高8位为0
     */
    public final static int TRGB(int r, int g, int b)
    {
        // Each channel is masked to 8 bits before shifting, so out-of-range input wraps instead of
        // spilling into the next channel: TRGB(255, 0, 128) is 0x8000FF and TRGB(256, 0, 0) is 0.
        return (0xff & r) | ( (0xff & g) << 8) | ( (0xff & b) << 16);
    }

    public final static int TRGBA(int r, int g, int b, int a)
    {
        // An alpha of 128 or more sets the sign bit, so the packed value is negative; TRGB_A still
        // returns 0..255 because it masks after the arithmetic shift.
        return (0xff & r) | ( (0xff & g) << 8) | ( (0xff & b) << 16) | ( (0xff & a) << 24);
    }

    /** 获取颜色中的r分量(0~255) */
    public final static int TRGB_R(int color) { return (color      ) & 0xff; }
    /** 获取颜色中的g分量(0~255) */
    public final static int TRGB_G(int color) { return (color >> 8 ) & 0xff; }
    /** 获取颜色中的b分量(0~255) */
    public final static int TRGB_B(int color) { return (color >> 16) & 0xff; }
    /** 获取颜色中的a分量(0~255) */
    public final static int TRGB_A(int color) { return (color >> 24) & 0xff; }


    /**
     * Widths are stored minus one in 4-bit fields, so TPAF_MAKE_R(8) = 7 << 8 = 0x700 and widths 1
     * to 16 fit. The result is not masked, so 0 gives -1 << 8 and sets every higher bit.
     */
    public final static int TPAF_MAKE_R(int x)  {return (x-1)<<8; }
    public final static int TPAF_MAKE_G(int x)  {return (x-1)<<4; }
    public final static int TPAF_MAKE_B(int x)  {return (x-1)<<0; }

    public final static int TPAF_YUV = TPAF_YUV_BASE | TPAF_MAKE_H(1) | TPAF_MAKE_V(1);
    public final static int TPAF_YVU = TPAF_YUV | TPAF_YUV_VU ;
    public final static int TPAF_UVY = TPAF_YUV | TPAF_YUV_UVY;
    public final static int TPAF_VUY = TPAF_YUV | TPAF_YUV_VU  | TPAF_YUV_UVY;

    /**
     * TPAF_MAKE_H(2) adds 0x10, giving TPAF_YUYV = 0x50000010; the VU and UVY flags then select
     * the other three orders.
     */
    public final static int TPAF_YUYV = TPAF_YUV_BASE | TPAF_MAKE_H(2) | TPAF_MAKE_V(1);
    public final static int TPAF_YVYU = TPAF_YUYV | TPAF_YUV_VU;
    public final static int TPAF_UYVY = TPAF_YUYV | TPAF_YUV_UVY;
    public final static int TPAF_VYUY = TPAF_YUYV | TPAF_YUV_VU | TPAF_YUV_UVY;

    /**
     * The "2" variants differ from their packed counterparts only by TPAF_YUV_Y1Y0 (0x100).
     */
    public final static int TPAF_YUYV2 = (TPAF_YUYV | TPAF_YUV_Y1Y0);
    public final static int TPAF_YVYU2 = (TPAF_YVYU | TPAF_YUV_Y1Y0);
    public final static int TPAF_UYVY2 = (TPAF_UYVY | TPAF_YUV_Y1Y0);
    public final static int TPAF_VYUY2 = (TPAF_VYUY | TPAF_YUV_Y1Y0);

    /**
     * Planar codes add 0x800 to the subsampling factors: TPAF_I420 = 0x50000000 | 0x10 | 0x1 |
     * 0x800 = 0x50000811.
     */
    public final static int TPAF_I420  = TPAF_YUV_BASE| TPAF_MAKE_H(2) | TPAF_MAKE_V(2)| TPAF_YUV_PLANAR;
    public final static int TPAF_I422V = TPAF_YUV_BASE| TPAF_MAKE_H(1) | TPAF_MAKE_V(2)| TPAF_YUV_PLANAR;
    public final static int TPAF_I422H = TPAF_YUV_BASE| TPAF_MAKE_H(2) | TPAF_MAKE_V(1)| TPAF_YUV_PLANAR;
    public final static int TPAF_I444  = TPAF_YUV_BASE| TPAF_MAKE_H(1) | TPAF_MAKE_V(1)| TPAF_YUV_PLANAR;

    /**
     * Each YV code is its I-prefixed counterpart with TPAF_YUV_VU set, e.g. TPAF_YV12 = 0x50000811
     * | 0x200 = 0x50000A11.
     */
    public final static int TPAF_YV12  = TPAF_I420  | TPAF_YUV_VU;
    public final static int TPAF_YV16V = TPAF_I422V | TPAF_YUV_VU;
    public final static int TPAF_YV16H = TPAF_I422H | TPAF_YUV_VU;
    public final static int TPAF_YV24  = TPAF_I444  | TPAF_YUV_VU;
}

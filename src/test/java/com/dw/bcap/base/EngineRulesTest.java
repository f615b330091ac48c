/*
 * Checks the engine layer's argument guards and lifecycle errors without real media. It covers
 * empty-string checks and lookups that give null, zero or false on absent input. It also covers
 * TExceptions whose error codes mark an invalid size, a call before init or a second init.
 * assertCode runs each failing call through the small Call interface so one try/catch can check
 * the code. The assembler case depends on call order: init, a repeated init, unInit, then a query
 * that must fail again.
 */
package com.dw.bcap.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dw.bcap.photoengine.TImageUtils;
import com.dw.bcap.photoengine.TPhotoEditor;
import com.dw.bcap.videoengine.TAssembler;
import com.dw.bcap.videoengine.TTheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The engine layer's parameter checks and the error codes its TExceptions carry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EngineRulesTest {
    /**
     * Wraps one engine call that may throw the checked TException, so assertCode can invoke it in
     * one place.
     */
    private interface Call {
        void run() throws TException;
    }

    /**
     * Passes only when the call throws a TException carrying exactly code. fail() raises an
     * AssertionError, which is not a TException, so a call that returns normally is reported
     * rather than swallowed by the catch.
     */
    private static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("no TException");
        } catch (TException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void emptyParametersAreRejectedBeforeTheEngine() {
        assertTrue(TParamChecker.isEmpty(null));
        assertTrue(TParamChecker.isEmpty(""));
        // A lone space must count as non-empty, so only null and zero length are treated as empty.
        assertFalse(TParamChecker.isEmpty(" "));
        assertNull(TImageUtils.getImageInfo(""));
        assertEquals(0, TImageUtils.getImageOrientation(null));
        // A path to a file that is not there yields false rather than an exception.
        assertFalse(TImageUtils.loadFile2TBitmap("/x.jpg", new TBitmap()));
        assertNull(TTheme.createTheme("/no/such/mvlist"));
    }

    @Test
    public void lifecycleErrorsCarryTheirCodes() throws TException {
        assertCode(TException.ERROR_INVALID_PARAM, new Call() {
            public void run() throws TException {
                // A zero width is an invalid parameter even though the height is positive.
                new TBitmap().alloc(0, 10, TColorSpace.TPAF_RGB32_B8G8R8A8);
            }
        });
        assertCode(TException.ERROR_NOT_INIT, new Call() {
            public void run() throws TException {
                new TAssembler().getDuration();
            }
        });
        final TAssembler assembler = new TAssembler();
        assembler.init();
        // A second init on an assembler that is already initialised must fail with ERROR_REINIT.
        assertCode(TException.ERROR_REINIT, new Call() {
            public void run() throws TException {
                assembler.init();
            }
        });
        assembler.unInit();
        // After unInit the assembler is back in the not-initialised state, so the same query fails
        // as it did on a fresh one.
        assertCode(TException.ERROR_NOT_INIT, new Call() {
            public void run() throws TException {
                assembler.getDuration();
            }
        });
        assertCode(TException.ERROR_NOT_INIT, new Call() {
            public void run() throws TException {
                new TPhotoEditor().apply();
            }
        });

        TBitmap bmp = new TBitmap();
        bmp.alloc(8, 4, TColorSpace.TPAF_RGB32_B8G8R8A8);
        // After free the bitmap reports itself invalid and its width as -1, which lets callers
        // tell a freed bitmap from an allocated one.
        bmp.free();
        assertFalse(bmp.isValid());
        assertEquals(-1, bmp.getDimension().width);
    }
}

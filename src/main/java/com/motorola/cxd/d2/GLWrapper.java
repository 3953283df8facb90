package com.motorola.cxd.d2;

import javax.microedition.khronos.opengles.GL;

/**
 * Hook that may swap a GL object for a wrapper or return it unchanged.
 */
interface GLWrapper {
        /**
         * Wraps a gl interface in another gl interface.
         * @param gl a GL interface that is to be wrapped.
         * @return either the input argument or another GL object that wraps the input argument.
         */
        GL wrap(GL gl);
    }

/*
 * Keeps a static stack of saved OpenGL viewport and framebuffer bindings so drawing code can
 * change them and put them back: save pushes the current state and restore pops it, calling GL
 * only where the current state differs. Both lock on GLState.class because the stack and scratch
 * arrays are shared statics, and both query GL, so they need a current context on the calling
 * thread.
 */
package com.teltario.microfilm.engine;

import android.opengl.GLES20;

import java.util.Arrays;

public class GLStack {
	private static GLState[] stateStack = new GLState[10];
	private static int stackPointer = 0;
	private static int[] viewPortArr = new int[4];
	private static int[] framebufferArr = new int[1];
	
	private static class GLState {
		int viewPort[] = new int[4];
		int frameBuffer;
		
		private void set(int[] viewPort, int frameBuffer) {
			System.arraycopy(viewPort, 0, this.viewPort, 0, 4);
			this.frameBuffer = frameBuffer;
		}
	}
	
	public static void save() {
		synchronized(GLState.class) {
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortArr, 0);
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebufferArr, 0);
        	
        	if (stateStack[stackPointer] == null) {
    			stateStack[stackPointer] = new GLState();
    		}
        	
    		// Slot objects are reused; once the pointer reaches the array length the array grows
    		// by 10, so the next push always has a slot.
    		stateStack[stackPointer++].set(viewPortArr, framebufferArr[0]);

    		if (stackPointer == stateStack.length) {
    			GLState[] newStateStack = new GLState[stateStack.length + 10];
    			System.arraycopy(stateStack, 0, newStateStack, 0, stateStack.length);
    			stateStack = newStateStack;
    		}
		}
	}
	
	public static void restore() {
		synchronized(GLState.class) {
			// A restore without a matching save does nothing.
			if (stackPointer == 0) {
				return;
			}
			
			GLState state = stateStack[--stackPointer];
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, viewPortArr, 0);
            if (!Arrays.equals(viewPortArr, state.viewPort)) {
            	GLES20.glViewport(state.viewPort[0],state.viewPort[1],state.viewPort[2],state.viewPort[3]);
            }
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebufferArr, 0);
            if (framebufferArr[0] != state.frameBuffer) {
            	GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, state.frameBuffer);
            }
		}
	}
}

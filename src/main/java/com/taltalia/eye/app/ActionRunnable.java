/*
 * Base for Runnables that carry an integer action type, set when built.
 */
package com.taltalia.eye.app;

/**
 * 带动作类型的Runnable
 */
public abstract class ActionRunnable implements Runnable {
	public int type = -1;
	public ActionRunnable(int type) {
		this.type = type;
	}
}

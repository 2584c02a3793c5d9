/*
 * Runnable that asks the fragment to stop snapshot video at one window position, then, when both
 * the cache and the stop listener are non-null, hands the cache's core at that position to the
 * listener and clears running.
 */
package com.taltalia.eye.app;

import app.play.model.PlayerCache;

import com.Player.Core.PlayerCore;
import com.taltalia.eye.fragment.BaseWindowFragment;

public class PlayerInitTask implements Runnable{
	private PlayerCache playerManager;
	private int position;
	private PlayerCache.StopListener callback;
	private BaseWindowFragment fragment;
	public boolean running;
	public PlayerInitTask(PlayerCache playerManager,int position,PlayerCache.StopListener callback,BaseWindowFragment baseWindowFragment){
		this.playerManager = playerManager;
		this.position = position;
		this.callback = callback;
		this.fragment = baseWindowFragment;
	}
	@Override
	public void run() {
		fragment.stopSnapVideoAt(position);
		// With either one null the task returns here, so running keeps its previous value.
		if(playerManager==null||callback == null) return;
		PlayerCore core = (PlayerCore) playerManager.getCores().get(position);
		callback.onStop(core);
		running = false;
	}

}

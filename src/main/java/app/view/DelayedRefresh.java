/*
 * Runnable that BoardView starts on its own thread; it sleeps 300 ms, calls disconnect on the game
 * instance and logs any exception.
 */
package app.view;

import app.game.GameMain;
import errorlog.ErrorFile;

class DelayedRefresh implements Runnable{
	final BoardView ov;
	
	DelayedRefresh(BoardView ov){
		this.ov = ov;
	}
	
	@Override
	public void run(){
		try {
			Thread.sleep(300L);
			GameMain.instance.disconnect();
		}
		catch (Exception e){
			e.printStackTrace();
			ErrorFile.logger.log(e);
		}
	}
}

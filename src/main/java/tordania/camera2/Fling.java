package tordania.camera2;

import tordania.core.AppContext;
import tordania.core.GameUtil;

import java.util.ArrayList;

/**
 * Calcula la velocidad del arrastre y lanza el desplazamiento por inercia
 */
public class Fling  {
    private int historySize = 4;
	private int maxDelta=0;

	/**
	 * Fling desacelerando
	 */
	private FlingScroller scroller=new FlingScroller(AppContext.getContext());
	/**
	 * Muestras, para detectar la velocidad de scroll
	 */
	private ArrayList samples=new ArrayList();
	
	/**
	 * Default con historial de 4 muestras
	 */
	public Fling(){
	}

	/**
	 * Activar desaceleración
	 * @param startX
	 * @param startY
	 */
	public void fling(int startX, int startY) {
        if (samples.size() == 0) {
            return;
        }

		if (maxDelta==0) {
			final int[] dims = Device.getViewport();
			maxDelta = Math.max(dims[2],dims[3])*2;
		}

        int sumX = 0;
        int sumY = 0;
		// Efecto de aceleracion basado en el desplazamiento y tiempo de arrastre
		for(int k=0;k< samples.size();k++) {
			sumX += ((Sample) samples.get(k)).x;
			sumY += ((Sample) samples.get(k)).y;
		}

		// Tiempo promedio por muestra
        float delta=(System.currentTimeMillis()-((Sample)samples.get(0)).time)/samples.size();
		if(delta<=15) delta=15; // Tiempo minimo

		sumX=sumX/samples.size();
		sumY=sumY/samples.size();
		// Velocidad limitada al doble del lado mayor de la pantalla
		int velocityX=GameUtil.clampInt(-maxDelta, maxDelta, (int)((sumX*1000f)/delta));
		int velocityY=GameUtil.clampInt(-maxDelta, maxDelta, (int)((sumY*1000f)/delta));

		if(samples.size()<this.historySize){
			// Reducir la Velocidad por poca cantidad de muestras, frenado suave por el finger
			velocityX=velocityX/(this.historySize-samples.size());
			velocityY=velocityY/(this.historySize-samples.size());
		}
		// Al terminar mover la camara hasta su posicion final.
		samples.clear();
		this.scroller.fling(
				startX, // Punto START X
				startY, // Punto START Y
				velocityX,
				velocityY, 
				Integer.MIN_VALUE,
				Integer.MAX_VALUE, 
				Integer.MIN_VALUE,
				Integer.MAX_VALUE
			);
	}

	/**
	 * Fling respondiendo
	 * @return
	 */
	public boolean isFinished() {
		return this.scroller.computeScrollOffset();
	}
	
	/**
	 * En X
	 * @return
	 */
	public int getCurrX() {
		return this.scroller.getCurrX();
	}

	/**
	 * Reportar el movimiento para interpretar su velocidad
	 * Agrega el desplazamiento, el history pesa en la interpretación del fling
	 * @param x Desplazamiento en x, sea positivo o negativo
	 * @param y Desplazamiento en y, sea positivo o negativo
	 */
	public synchronized void addSample(int x, int y) {
		samples.add(new Sample(x,y,System.currentTimeMillis()));
		if(samples.size()>this.historySize) {
			samples.remove(0);
		}
	}

	/**
	 * En Y
	 * @return
	 */
	public int getCurrY() {
		return this.scroller.getCurrY();
	}

	/**
	 * Terminar una recepcion de samples y fling
	 */
	public void reset(){
		samples.clear();
		this.scroller.setFinished(true);
	}

	/**
	 * Una muestra del arrastre: posición y momento en milisegundos
	 */
	private static class Sample {
		final int x;
		final int y;
		final long time;

		Sample(int x, int y, long time) {
			this.x = x;
			this.y = y;
			this.time = time;
		}
	}

}

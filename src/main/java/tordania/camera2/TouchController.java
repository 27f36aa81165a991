package tordania.camera2;

import android.view.MotionEvent;

import errorlog.ErrorFile;
import tordania.camera.Camera;
import tordania.camera.PerspectiveCamera;
import tordania.core.ContextManager;
import tordania.core.GameUtil;
import tordania.math.Point2i;
import tordania.math.Vec2;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Camara de control por gestos de la pantalla, una malla 3D debe leer esta camara
 * como suya y de ella extraer los datos de matriz.
 *
 */
public class TouchController extends AbstractCamera{
	/**
	 * Bloqueo compartido para cambios de distancia y posición de la camara
	 */
	private static final ReentrantLock stateLock = new ReentrantLock();
	 /**
     * Flag para saber si podemos o no scrollear en x
     */
    private boolean scrollX=true;
    /**
     * Flag para saber si podemos o no scrollear en y
     */
    private boolean scrollY=true;
    /**
     * Flag para saber si podemos o no hacer zoom
     */
    private boolean scaleEnabled =true;
	/**
	 * Centro del area activa, punto medio del rectangulo definido por bounds
	 */
	private float centerX=0f;
	/**
	 * Centro del area activa, punto medio del rectangulo definido por bounds
	 */
	private float centerY=0f;
	/**
	 * Dimensiones de la malla principal
	 */
	private Vec2 bounds;
	/**
	 * Escala de la pantalla respecto al mundo
	 */
	private float scale;
	/**
	 * Objetivo de desplazamiento final
	 */
	private Vec2 flingTarget=null;
	/**
	 * Dirección a la que estamos avanzando con el fling camera
	 */
	private Point2i direction;

	/**
	 * Velocidad de desplazamiento automatica a la posición final
	 */
	private float flingSpeed=0.001f;
	/**
	 * Indica que no hay desplazamiento por inercia activo
	 */
	private boolean idle=true;
	/**
	 * Tiempo del ultimo frame del movimiento automatico
	 */
	private long lastFrame;
	/**
	 * Desplazamiento por inercia
	 */
	private Fling flingHelper;

	/**
	 * Relación entre el lado mayor y el menor de la pantalla, factor de distancia al rotar
	 */
	private float pinchBase=1f;


	/**
	 * Constructor
	 * @param left Distancia mínima de la camara
	 * @param right Distancia máxima de la camara
	 * @param initial Distancia inicial
	 */
	public TouchController(float left, float right, float initial){
		this.minDistance=left;
		this.maxDistance=right;
		this.distance = initial;
		this.flingHelper= new Fling();
	}

	/**
	 * Desplaza la vista del viewport
	 */
	private void panBy(float x, float y){
		// Sensibilidad al desplazamiento
		x = +2*x*this.projection.x/Device.getViewport()[2];
		y = +2*y*this.projection.y/Device.getViewport()[3];
		// Desplazar la camara
		this.camera.target.x += x;
		this.camera.target.z+=y;
	}
	
	/**
	 * Actualiza el desplazamiento de la camara por inercia
	 */
	private void updateFling(){
		if (this.flingHelper.isFinished() ){
			// Desplazar el mundo de la imagen	
			float x=this.scrollX ?(this.lastX - this.flingHelper.getCurrX()):0.0f;
			float y=this.scrollY ?(this.lastY - this.flingHelper.getCurrY()):0.0f;;
			this.panBy(x, y );
			// Siguiente verificación de fling al terminar este frame
			this.lastX = this.flingHelper.getCurrX();
			this.lastY = this.flingHelper.getCurrY();
			this.idle=false;
		}
		else {
			if(!this.idle) this.idle=true;
		}
	}

	/**
	 * Movimiento automático de la camara al punto objetivo
	 */
	private void stepFling(){
		if( this.flingTarget!=null){
			long now = GameUtil.getLastFrameTime();
			panBy(
                    (now - lastFrame) * flingSpeed * direction.x,
                    (now - lastFrame)*flingSpeed * direction.y
            );


			clampFlingX();
			clampFlingY();

			if (this.direction.x == 0 && this.direction.y==0) {
				this.flingTarget = null;
				this.direction = null;
			}

			this.lastFrame=now;
		}
	}

	/**
	 * Verificar el corte de la animación de fling al pasarnos del punto de salida
	 */
	private void clampFlingX(){
		if(this.direction.x>0 && this.flingTarget.x<this.camera.target.x || this.direction.x<0 && this.flingTarget.x>this.camera.target.x ){
			// Fijar el punto
			this.camera.position.x=this.flingTarget.x;
			this.camera.target.x=this.flingTarget.x;
			this.direction.x=0;
		}
	}
	
	/**
	 * Verificar el corte de la animación de fling al pasarnos del punto de salida
	 */
	private void clampFlingY(){
		if(this.direction.y>0 && this.flingTarget.y<this.camera.target.z || this.direction.y<0 && this.flingTarget.y>this.camera.target.z ){
			// Fijar el punto
			this.camera.position.z = this.flingTarget.y;
			this.camera.target.z = this.flingTarget.y;
			this.direction.y=0;
		}
	}

	/**
	 * Mantiene la vista dentro del rectangulo definido por bounds y detiene el fling
	 * en el eje que se haya limitado
	 *
	 * @return true si se limitó algún eje
	 */
	private boolean clampToBounds() {
		boolean clamped=false;
		if(this.bounds!=null){
			// Nos pasamos del limite izquierdo en X
			if (this.camera.target.x - this.projection.x < -this.bounds.x+this.centerX) {
				this.camera.target.x= -this.bounds.x+this.projection.x+this.centerX;
				if(this.flingTarget!=null){
					clampFlingX();
					// Se frena el fling en X
					this.direction.x=0;
				}
				clamped=true;
			}else if (this.camera.target.x + this.projection.x > this.bounds.x+this.centerX) {
				// Nos pasamos del limite derecho en X
				this.camera.target.x= this.bounds.x - this.projection.x+this.centerX;
				if(this.flingTarget!=null){
					// Condición para terminar este arrastre desplazado
					clampFlingX();
					// Se frena el fling en X
					this.direction.x=0;
				}
				clamped=true;
			}
			
			// Nos pasamos del limite inferior en Y
			if (this.camera.target.z - this.projection.y < -this.bounds.y+this.centerY) {
				this.camera.target.z = -this.bounds.y+this.projection.y+this.centerY;
				if(this.flingTarget!=null){
					clampFlingY();
					// Se frena el fling en Y
					this.direction.y=0;
				}
				clamped=true;
			}else if (this.camera.target.z + this.projection.y > this.bounds.y+this.centerY) {
				// Nos pasamos del limite superior en Y
				this.camera.target.z = this.bounds.y - this.projection.y+this.centerY;
				if(this.flingTarget!=null){
					// Condición para terminar este arrastre desplazado
					clampFlingY();
					// Se frena el fling en Y
					this.direction.y=0;
				}
				clamped=true;
			}
		}

		// Nos mantenemos horizontales, posición Y sin rotación
		this.camera.position.x=this.camera.target.x;
		this.camera.position.z=this.camera.target.z;

		return clamped;
	}

	/**
	 * Actualiza la proyección y la distancia de la camara
	 */
	private void updateViewport(){
        // Verifica los cambios de orientación
        if(enabled || this.activePointer != ContextManager.getSizeChangeCount()){
			// Al rotar el dispositivo desubicamos el rango de la distancia
        	final int m=getOrientation();
			if(m != this.gestureCount){
				if(this.gestureCount==1 && m==0){
					this.distance*=this.pinchBase;
					this.maxDistance*=this.pinchBase;
					this.minDistance*=this.pinchBase;
				}else if(this.gestureCount==0 && m==1){
					this.distance/=this.pinchBase;
					this.maxDistance/=this.pinchBase;
					this.minDistance/=this.pinchBase;
				}
				
				// Refrescar la distancia de la camara
				camera.position.y= this.eye.y*this.distance;
				camera.updateMatrix();
				
				this.gestureCount=m;
			}

			// Actualizar la posición en world de la camara por moverse, esto sirve para detectar
			// toques
			camera.updateMatrix();
			// Ahora podemos asegurarnos del desplazamiento, realizarlo contra position
			this.projection = Device.groundPoint(0,0, camera.getViewMatrix(), Camera.getProjectionMatrix());
			
			// Mitad del area visible en coordenadas de mundo
			this.projection.x=Math.abs(this.projection.x-camera.target.x);
			this.projection.y=Math.abs(this.projection.y-camera.target.z);

            // Escala de la pantalla respecto al mundo
			this.scale=Math.abs(Device.getViewport()[2]/this.projection.x/2.0f);

			// Verificar salidas de mapa por cambio de distancia
            if(this.bounds!=null && (this.projection.x>this.bounds.x || this.projection.y>this.bounds.y)){
				float scaleX=1.0f, scaleY=1.0f;
            	boolean out_x=false, out_y=false;
				if(this.projection.x>this.bounds.x){ scaleX=this.bounds.x/this.projection.x; out_x=true; }
				if(this.projection.y>this.bounds.y){ scaleY=this.bounds.y/this.projection.y; out_y=true; }

				// Acercarse al centro del mapa
				stateLock.lock();
				try{
					if(out_x){ camera.target.x=this.centerX; camera.position.x=this.centerX;}
					if(out_y){ camera.target.z=this.centerY; camera.position.z=this.centerY; }
					distance*=Math.min(scaleX, scaleY);
					camera.position.y= this.eye.y*distance;
				}finally {
					stateLock.unlock();
				}

				// Actualizar luego de la reduccion
				updateViewport();
			}

            this.enabled=false;
            this.activePointer=ContextManager.getSizeChangeCount();
        }
    }

	/**
	 * Dimensiones de el rectangulo sobre el que se desplaza la vista
	 * @param w
	 * @param h
	 */
	public void setBounds(float w, float h) {
		this.bounds=new Vec2(w,h);
	}

	/**
	 * Mitad del rectangulo sobre el que se desplaza la vista, null antes de setBounds
	 */
	public Vec2 getBounds() {
		return this.bounds;
	}

	/**
	 * Centro del area activa: el rectangulo de bounds se desplaza a este punto de mundo (x, z)
	 * @param x
	 * @param z
	 */
	public void setCenter(float x, float z) {
		this.centerX=x;
		this.centerY=z;
	}

	/**
	 * Centrar la camara en una posición de mundo
	 * @param x
	 * @param y
	 * @param z
	 */
	public void setPosition(float x, float y, float z) {
		this.camera.position.set(x,y,z);
		this.camera.target.set(x,0,z);
		this.eye.set(x,y,z);
	}

	/**
	 * Actualización de La camara en el render
	 * @param view Orden de pintado
	 */
	public void update(PerspectiveCamera view) {
		this.stepFling();

		this.updateFling();

		stateLock.lock();
		try{
			this.updateViewport();

			// Gestión de coordenadas relativas al centro
			this.clampToBounds();

			// Actualización matricial para el render
			this.camera.updateMatrix();
			// Tomamos el Entorno de la camara para la matriz de la vista
			copyTo(view);
		}finally {
			stateLock.unlock();
		}
	}

	public boolean isAnimating(){
		return this.flingTarget!=null;
	}

	/**
	 * Procesa los toques de pantalla
	 * @param e
	 * @return true si fue un toque corto
	 */
	public boolean onTouchEvent(MotionEvent e) {
		boolean clicking = false;

		if(!isAnimating()){
			// Guardar la posición del toque
			this.recordPosition(e);

			// Proceso de decisiones de gestos
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					this.onDown();
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					this.onPointerDown(e);
					break;
				case MotionEvent.ACTION_UP:
					// Reportar toque corto si procede
					clicking = this.onUp();
					break;
				case MotionEvent.ACTION_POINTER_UP:
					this.onCancel();// No cuento esto como un toque
					break;
				case MotionEvent.ACTION_MOVE:
					this.onMove(e);
					break;
			}
		}
		return clicking;
	}

	/* ******************************************************
	 * * Controles de tacto
	 */

	/**
	 * Toque detectado
	 */
	public void onDown() {
		try{
			this.lastX = this.touchX;
			this.lastY = this.touchY;
			this.travel=0;		
			this.touchTime = System.currentTimeMillis();
			this.flingHelper.reset();
			this.touchState=1;
		} catch (Exception e) {
			this.touchState=0;
			ErrorFile.logger.log(e);
			e.printStackTrace();
		}
	}

	/**
	 * Mueve la camara al punto final, espera a terminar para liberar los controles
	 * @param targetX
	 * @param targetZ
	 * @param flungo Velocidad del desplazamiento
	 */
	public void startFling(float targetX, float targetZ, float flungo){
        flingTarget = new Vec2(targetX, targetZ);
		// Preparar la ejecución automatica del programa
		this.direction=new Point2i();
		// Define los vectores direccionales de salida
		if(this.flingTarget.x==this.camera.target.x){this.direction.x=0;}
		else if(this.flingTarget.x>this.camera.target.x){ this.direction.x=1; }
		else{this.direction.x=-1;}

		if(this.flingTarget.y==this.camera.target.z){this.direction.y=0;}
		else if(this.flingTarget.y>this.camera.target.z){ this.direction.y=1; }
		else{this.direction.y=-1;}
		
		// Fuerza de la recuperación
		this.flingSpeed=flungo;
		
		// Tiempo de inicio del movimiento
		this.lastFrame=GameUtil.getLastFrameTime();
	}

	/**
	 * Dos dedos en la pantalla
	 * @param e
	 */
	public void onPointerDown(MotionEvent e) {
		try{
			this.touchState=2;
			this.pinchSpan=pointerSpan(e);
			this.flingHelper.reset();
		} catch (Exception err) {
			this.touchState=0;
			ErrorFile.logger.log(err);
			err.printStackTrace();
		}
	}

	/**
	 * Algunos ejercicios son muy grandes para una vista estática y para la pantalla, movemos la vista
	 */
	public void dragView(){
		float amountX = this.scrollX ? (this.lastX - this.touchX ):0.0f;
		float amountY = this.scrollY ? (this.lastY - this.touchY ):0.0f;

		// Actualizar la distancia de la camara que se mueve
		this.panBy(amountX , amountY );
		this.flingHelper.addSample( (int)-amountX, (int)-amountY);
		this.lastX = this.touchX;
		this.lastY = this.touchY;
	}

	/**
	 * Movimiento de uno o dos dedos
	 * @param e
	 */
	public void onMove(MotionEvent e) {
		// Distancia recorrida acumulada
		this.travel += Math.abs(this.lastX - this.touchX ) + Math.abs(this.lastY - this.touchY );

		if(this.touchState==1){
			this.dragView();
		}else if(this.touchState==2){
			onScale(e);
		}
	}

	/**
	 * Zoom con dos dedos
	 * @param e
	 */
	public void onScale(MotionEvent e){
		if(!scaleEnabled) return;
		// Evitar que el gesto se interprete como toque corto
		this.touchTime-=2000;
		float newSpan=this.pointerSpan(e);

		try {
			// Procesar Zoom solo si la diferencia es suficiente
			if (Math.abs(this.pinchSpan-newSpan)>Device.getViewport()[3]*0.005f) {
				float zoomAmountX = (float) this.pinchSpan - newSpan;

				// Promedio de las ultimas 3 muestras
				if (this.spanHistory.size()>=3) {
					this.spanHistory.remove(0); // Mantener maximo 3 unicamente
					this.spanHistory.add( (float)(this.pinchSpan - newSpan));

					float momentumX=0f;
					momentumX = this.spanHistory.get(0);
					momentumX += this.spanHistory.get(1);
					momentumX += this.spanHistory.get(2);
					// Suavizar el aumento del Zoom
					momentumX=momentumX/3f;
					zoomAmountX=momentumX;

				}else{
					// Controla los Valores para el Suavizado
					this.spanHistory.add(zoomAmountX);
				}

				// Cotejar la Distancia contra los topes
				float distance=this.distance;
				float scaleZoom= zoomAmountX *this.zoomSpeed*0.1f;

				distance= distance+scaleZoom;
				if (distance>this.maxDistance) distance=this.maxDistance;
				if (distance<this.minDistance) distance=this.minDistance;

				stateLock.lock();
				try {
					this.distance = distance;
					// Actualizar la posición de la camara
					this.camera.position.y = this.eye.y * this.distance;
				}finally {
					stateLock.unlock();
				}
				// Forzar actualización de la camara
				enabled=true;

				this.pinchSpan=this.pointerSpan(e);
			}

		} catch (Exception err) {
			this.touchState=0;
			ErrorFile.logger.log(err);
			err.printStackTrace();
		}
	}

	/**
	 * Toque terminado
	 * @return true si fue un toque corto
	 */
	public boolean onUp() {
		boolean click = true;

		if(System.currentTimeMillis()-this.touchTime >= 500 || !(travel<Device.getViewport()[3]*0.05f)){
			if(this.touchState==1){
				// Disparar el flinger
				this.flingHelper.fling( (int)this.touchX, (int)this.touchY);
			}
			click=false;
		}

		// El toque va Finalizar
		this.touchTime=0;
		this.touchState=0;

		return click;
	}

	/**
	 * Toque invalido
	 */
	public void onCancel() {
		this.touchState=0;
		this.flingHelper.reset();
	}

	/* ******************************************************
	 * * Posición y escala
	 */

	private void recordPosition(MotionEvent e) {
		// Puntos de soporte para zoom, distancia de la camara y desplazamiento arrastrado
		this.touchX = e.getX();
		this.touchY = e.getY();
	}


	public float getScale() {
		return this.scale;
	}

	/**
	 * Recalcula la orientación y ajusta las distancias de la camara
	 */
	public void refreshScale(){
		try {
			this.gestureCount=getOrientation();
			// Relación entre el lado mayor y el menor de la pantalla
			this.pinchBase=(float)Math.max(Device.getViewport()[2], Device.getViewport()[3])/Math.min(Device.getViewport()[2], Device.getViewport()[3]);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorFile.logger.log(e);
		}
		
		// Al rotar el dispositivo desubicamos el rango de la distancia
		if( this.gestureCount==1 ){
			// Liberar el alejamiento proporcional a la rotación
			this.distance/=this.pinchBase;
			this.maxDistance/=this.pinchBase;
			this.minDistance/=this.pinchBase;
			
			// Refrescar la distancia de la camara
			this.camera.position.y= this.eye.y*this.distance;
		}

		// Refrescar las matrices de la proyección de la camara
		this.camera.updateMatrix();
	}

	/**
	 * Congelar coordenadas en Y (Se hace necesario al mostrar en pantalla algunos elementos de pantalla
	 * HUD)
	 */
	public void disableHorizontal(){
		this.scrollY=false;
	}
	
	/**
	 * Congelar coordenadas en X (Se hace necesario al mostrar en pantalla algunos elementos de pantalla
	 * HUD)
	 */
	public void disableVertical(){
		this.scrollX=false;
	}

	/**
	 * Congelar ZOOM
	 */
	public void disableScale(){
		this.scaleEnabled=false;
	}
}

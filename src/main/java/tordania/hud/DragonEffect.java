package tordania.hud;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.expr.eval.Element2;
import tordania.c.state.HealthBar;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.Renderable;
import tordania.effect.RenderableList;
import tordania.graphics.buffer.SceneNode;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

/**
 * Herramienta para mostrar Residencias de mob con iconos de resistencias y bandera de elite
 */
public class DragonEffect  {

	private float iconSize = 0.80f; // Tamano del icono de residencia
	private float barSize = 0.12f; // Tamano de la barra de life y de la insignia de elite
	private float glowSize = 0.16f; // Tamano de los iconos de resistencia
	
	private Renderable barMesh; // Icono de elite para el mob
	private HealthBar sprite;// Icono principal, con barra de progreso circular
	private RenderableList extraMesh;// Iconos de resistencia elemental, extra renderizables
	
	private static int eliteIconIds[]=null; // Estado de elite de mob
	private static int resistIconIds[]=null; // Cada elemento del mob tiene su propio icono
	private static Renderable  sharedMesh;// Todos los iconos de elemento comparten este mesh
	
	/**
	 * Constructor, recibe frame con info de offsets de elemento
	 * @param frame
	 */
	public DragonEffect(app.frame.Element2 frame){
		// Preparar la lista de iconos
		initIconIds();
		this.sprite=new HealthBar(this.iconSize, this.barSize, frame.getSizeA(), frame.getSizeB());
		this.sprite.setVisible(false);
		
		this.addBadge(frame.getExtra());
		this.addIcons(frame);
	}
	
	/**
	 * Crea un icono de elemento aplicable a una residencia de mob
	 */
	private SceneNode createIcon(int index, int pos){
		if(sharedMesh==null){
			// Icono base para iconos de Resistencia
			sharedMesh=new QuadMesh(this.glowSize, this.glowSize, 1, 1, null, false, true);
			sharedMesh.getFlags().depthTestEnabled=false;
			sharedMesh.getFlags().refresh();
		}
		
		Renderable icon=new Renderable(sharedMesh, true);
		icon.getMaterial().setTextureHandle(resistIconIds[index]);
		icon.setTransform(new PointRotationY(-this.iconSize*0.5f+this.glowSize*0.75f+pos*this.glowSize*1.05f, 0,0,0));
		
		return icon;
	}
	
	/**
	 * Agrega todos los iconos activos de elemento
	 * @param frame
	 */
	private void addIcons(app.frame.Element2 frame) {
		int count=0;
		if(this.addIcon(frame.getOffsetB(),0,count)){count++;}
		if(this.addIcon(frame.getOffsetC(),1,count)){count++;}
		if(this.addIcon(frame.getOffsetD(),2,count)){count++;}
		if(this.addIcon(frame.getOffsetE(),3,count)){count++;}
		if(this.addIcon(frame.getOffsetF(),4,count)){count++;}
	}
	
	/**
	 * Agregar el icono de elemento, controlando la posicion en la que se ubica segun
	 * la cantidad de iconos activos
	 * @param offset
	 * @param iconIndex
	 * @param position
	 * @return true si el icono fue agregado
	 */
	private boolean addIcon(int offset, int iconIndex, int position){
		if(offset<21) return false;
		
		if(this.extraMesh==null){
			this.extraMesh=new RenderableList();
		}
		this.extraMesh.addModel(this.createIcon(iconIndex, position));
		return true;
	}
	
	/**
	 * Inicializa la lista de iconos de elementos si no han sido definidos
	 */
	private void initIconIds(){
		if(eliteIconIds==null){
			eliteIconIds=new int[]{
				AppContext.getTextures().getOrCreateId("huntdragonelite1"),
				AppContext.getTextures().getOrCreateId("huntdragonelite2")
			};
		}
		
		if(resistIconIds==null){
			resistIconIds=new int[]{
				AppContext.getTextures().getOrCreateId("huntdragonresist0"),
				AppContext.getTextures().getOrCreateId("huntdragonresist1"),
				AppContext.getTextures().getOrCreateId("huntdragonresist2"),
				AppContext.getTextures().getOrCreateId("huntdragonresist3"),
				AppContext.getTextures().getOrCreateId("huntdragonresist4")
			};
		}
	}
	
	/**
	 * Agregar insignia de elite para mobs dragones que lo requieran
	 * @param extra 1 o 2 indica el nivel de elite
	 */
	private void addBadge(int extra){
		if(extra<=0 || extra>2) return;	
			
		this.barMesh=new QuadMesh(this.barSize, this.barSize, 1f, 1f, null, false, true);
		this.barMesh.getFlags().depthTestEnabled=false;
		this.barMesh.getMaterial().setTextureHandle(eliteIconIds[extra-1]);
		this.barMesh.getFlags().refresh();
	}
	
	/**
	 * Valor de progreso del indicador principal circular de la residencia
	 * @return
	 */
	public int getSpriteFrame(){
		return this.sprite.getValue();
	}
	
	/**
	 * Establecer progreso del indicador de residencia circular
	 * @param frame
	 */
	public void setSpriteFrame(int frame){
		this.sprite.setValue(frame);
	}
	
	/**
	 * Renderiza el indicador de life 
	 * @param canvas Buffer para llenar con verts y uvs
	 * @param sW ancho pantalla
	 * @param sA
	 * @param oW
	 */
	public void render(Element2 canvas, float sW, Vec2 sA, Vec3 oW){
		this.sprite.drawValue(canvas, sW, sA, oW);
	}
	
	/**
	 * Renderiza el objeto completo usando el contexto interno
	 * @param context Contexto gl de salida
	 */
	public void render(AndroidGL20 context, Camera  camera, Light light) {
		if(this.barMesh!=null){this.barMesh.render(context,camera,light);}
		if(this.extraMesh!=null){this.extraMesh.render(context,camera,light);}
		this.sprite.render(context, camera, light);
	}
	
	/**
	 * Establecer la posicion con un offset de -0.4 en Z para estar sobre el
	 * mob (puede requerir ser ajustado si usamos otro punto de la malla)
	 * @param p posicion en coordinates mundo
	 */
	public void setTransform(Transform p){
		this.sprite.setPosition(p.getPosition(Axis.X), p.getPosition(Axis.Y), p.getPosition(Axis.Z)-0.4f);
		
		if(this.barMesh!=null){
			this.barMesh.setTransform(new PointRotationY(this.sprite.getTransform()));
			this.barMesh.getTransform().translate(Axis.X,-this.iconSize*0.5f-this.barSize*0.52f);
		}
		
		if(this.extraMesh!=null){
			this.extraMesh.setTransform(new PointRotationY(
			        p.getPosition(Axis.X),
			        p.getPosition(Axis.Y),
			        p.getPosition(Axis.Z)+0.45f,
			        0));
		}
	}
	
}

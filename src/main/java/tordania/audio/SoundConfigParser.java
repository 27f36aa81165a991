/*
 * Reads music/sounds.xml from the assets and maps the name of each sound element to its path;
 * AudioManager uses this map to find assets by name.
 */
package tordania.audio;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SoundConfigParser {
	private final String configPath = "music" + File.separator + "sounds.xml";

	private final String soundTag = "sound";
	private final String nameTag = "name";
	private final String pathTag = "path";

	public Map loadSounds(Context context) {
		Map result = null;
		try {
			result = new HashMap();
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			AssetManager ass = context.getAssets();
			InputSource is = new InputSource(ass.open(configPath));
			// Forces the asset's bytes to be decoded as UTF-8.
			is.setEncoding("UTF-8");
			System.out.println("ENCODING " + is.getEncoding());
			Document doc = builder.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodes = doc.getElementsByTagName(soundTag);
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					Element el = (Element) node;
					// Only the first name and path child are used. A repeated name keeps the last
					// path, and a sound element lacking either child throws, so the whole result
					// becomes null.
					String name = el.getElementsByTagName(nameTag).item(0).getTextContent();
					String path = el.getElementsByTagName(pathTag).item(0).getTextContent();
					result.put(name, path);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}

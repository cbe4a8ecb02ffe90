/*
 * Reacts to configuration files that changed, grouped by directory key. A change to commons.xml or
 * functions.xml under cfg/etc closes and drops every running server instance, then returns.
 * Otherwise bean files and main files are reloaded, and FactoryManager.switchNext is called when
 * cfg/main changed. When hot deploy is off, the listener stops itself after one pass.
 */
package com.quavovik.eibs.server.manager;

import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.impl.XmlParser;
import com.quavovik.eibs.listener.HotDeployListener;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.server.IServerInstance;
import com.quavovik.eibs.util.Serializable2FileUtil;

import java.util.List;
import java.util.Map;

public class BDHotDeployListener extends HotDeployListener {

	public BDHotDeployListener(XmlParser xmlParser) {
		super(xmlParser);
	}

	@Override
	protected void doOnChange(Map<String, List<String>> changedFileMap) {
		boolean mainFileDeployedDown = false;
		boolean serviceChanged = false;
		if (changedFileMap.containsKey("cfg/etc")) {
			List<String> filenames = changedFileMap.get("cfg/etc");
			// A change to either shared file discards all servers; they are not restarted here.
			if (filenames.contains("commons.xml") || filenames.contains("functions.xml")) {
				for (IServerInstance instance : Server.servers.values()) {
					instance.close();
				}
				Server.servers.clear();
				updateMap(pathnames);
				return;
			} else if (filenames.contains("services.xml")) {
				serviceChanged = true;
			} else {
				// Any other cfg/etc file reloads the main files; the flag keeps a cfg/main change
				// in the same batch from reloading them a second time.
				changeMainFiles();
				mainFileDeployedDown = true;
			}
		}// end if
		if (changedFileMap.containsKey("cfg/beans")) {
			changeBeanFiles();
		}
		if (changedFileMap.containsKey("cfg/main")) {
			if (!mainFileDeployedDown) {
				changeMainFiles();
			}
			FactoryManager.switchNext();
		}
		// Both exit paths refresh the inherited map from pathnames before returning.
		updateMap(pathnames);
		// With hot deploy disabled, this listener thread is interrupted and unregistered from
		// Server after handling one change.
		if (!Serializable2FileUtil.hotDeploy && isAlive()) {
			interrupt();
			Server.listener = null;
		}
	}// end doOnChange method
}

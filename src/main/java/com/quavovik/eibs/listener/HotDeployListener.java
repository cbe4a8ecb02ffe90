/*
 * Redeploys parts of the running server when the polling base class reports changed configuration
 * XML. doOnChange routes the changes by folder. Three shared etc files restart every server.
 * services.xml diffs the serialized service and task snapshots against freshly parsed lists and
 * starts or stops only what differs. Bean files regenerate beans, and main files are parsed into
 * the next bean factory before FactoryManager.switchNext() is called. Timestamps are refreshed
 * after each pass.
 */
package com.quavovik.eibs.listener;

import com.quavovik.eibs.bean.ParseConfig;
import com.quavovik.eibs.core.model.IInterfaceDef;
import com.quavovik.eibs.core.model.IServiceDef;
import com.quavovik.eibs.core.model.ITaskDef;
import com.quavovik.eibs.factory.BeanFactory;
import com.quavovik.eibs.factory.FactoryManager;
import com.quavovik.eibs.factory.parser.impl.XmlParser;
import com.quavovik.eibs.listener.helpers.impl.FilesWatchdog;
import com.quavovik.eibs.main.Server;
import com.quavovik.eibs.util.FileUtil;
import com.quavovik.eibs.util.Serializable2FileUtil;
import com.quavovik.eibs.util.XmlUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class HotDeployListener extends FilesWatchdog {

    protected XmlParser xmlParser;
    protected FileFilter xmlFileFilter = new FileFilter() {
        public boolean accept(File f) {
            if (f.isFile() && f.getName().endsWith(".xml")) {
                return true;
            }
            return false;
        }
    };

    /**
     * Hands the parser's configured path list and logger to the base watchdog, which runs its
     * first scan during construction.
     */
    public HotDeployListener(XmlParser xmlParser) {
        super(xmlParser.getCfgPath(), xmlParser.getLogger());
        this.xmlParser = xmlParser;
    }

    @Override
    protected void doOnChange(Map<String, List<String>> changedFileMap) {
        // Set when an etc change has already rebuilt the main files, so a cfg/main change in the
        // same pass does not parse them twice.
        boolean mainFileDeployedDown = false;//main files already deployed
        boolean serviceChanged = false;//services.xml
        if (changedFileMap.containsKey("cfg/etc")) {
            List<String> filenames = changedFileMap.get("cfg/etc");
            // Only one branch applies. A change to any of these three files restarts all servers
            // and skips bean, service and main handling, even if services.xml changed with it.
            if (filenames.contains("commons.xml") || filenames.contains("functions.xml") || filenames.contains("codetables.xml")) {
                Server.closeAllServers();
                Server.startServers();
                //update cfg
                updateMap(pathnames);
                return;
            } else if (filenames.contains("services.xml")) {
                serviceChanged = true;
            } else {
                // Any other etc file change rebuilds all main interface definitions into the next
                // bean factory.
                changeMainFiles();
                mainFileDeployedDown = true;
            }
        }
        if (changedFileMap.containsKey("cfg/beans")) {
            changeBeanFiles();
        }
        if (serviceChanged) {
            changeServicesCfg();
        }
        if (changedFileMap.containsKey("cfg/main")) {
            if (!mainFileDeployedDown) {
                changeMainFiles();
            }
            // switchNext is reached only when cfg/main is among the changed folders; main files
            // staged from an etc change alone are not followed by it in this pass.
            FactoryManager.switchNext();
        }
        // checkAndConfigure does not record timestamps itself, so without this every changed file
        // would be reported again on each poll.
        updateMap(pathnames);
        // With hot deploy off the watcher stops itself: the interrupt makes the sleep in
        // Watchdog.run throw, ending its loop, and the server's listener reference is dropped.
        if (!Serializable2FileUtil.hotDeploy && isAlive()) {
            interrupt();
            Server.listener = null;
        }
    }

    //bean files changed
    protected boolean changeBeanFiles() {
        try {
            // A missing beans folder counts as success with nothing to regenerate.
            File file = FileUtils.toFile(XmlUtil.getUrl("cfg/beans"));
            if (file == null) {
                return true;
            }
            File[] beanFiles = file.listFiles(xmlFileFilter);
            for (File beanFile : beanFiles) {
                String filename = beanFile.getName();
                // Keyed by bare file name. The timestamp is stored before generation, so a file
                // that fails is not retried until it changes again.
                long l = lastModifMap.get(filename);
                if (beanFile.lastModified() > l) {
                    lastModifMap.put(filename, beanFile.lastModified());
                    Document doc = XmlUtil.getDocument("cfg/beans", filename);
                    ParseConfig config = new ParseConfig();
                    config.setLogger(xmlParser.getLogger());
                    config.generateJavaBeanAndClass(config.parseXml(doc.getRootElement()), "");
                }
            }
            return true;
        } catch (Exception e) {
            log.info("generatebeans files have some error", e);
            return false;
        }
    }

    //main files changed
    protected void changeMainFiles() {
        // Every file under cfg/main, subfolders included, is reparsed; unchanged definitions are
        // filtered out by the equals check below.
        Collection<File> mainFiles = XmlUtil.getAllFile("cfg/main");
        // Definitions go into the next factory, leaving the one returned by getBeanFactory
        // untouched.
        BeanFactory beanFactory = FactoryManager.getNextBeanFactory();
        for (File mainFile : mainFiles) {
            if (mainFile.isFile()) {
                IInterfaceDef interfaceDef = null;
                String filename = FileUtil.getFileName(mainFile.getName());
                // The path relative to cfg/main is the key used in both factories.
                filename = XmlUtil.getRelativeName(mainFile, "cfg/main");
                try {
                    Document doc = XmlUtil.getDocument(XmlParser.getInterfaceRelativePath(filename));
                    Element interfaceNode = doc.getRootElement().element("interface");
                    if (interfaceNode == null) {
                        continue;
                    }
                    String type = interfaceNode.attributeValue("type");
                    // Interfaces typed client are never loaded, so interfaceDef stays null and
                    // nothing is added for them.
                    if (!"client".equals(type)) {
                        interfaceDef = xmlParser.getInterfaceDef(filename);
                    }

                } catch (Exception e) {
                    log.error(new StringBuilder("configuration file [").append(filename).append("] has some error,hot deploy failed.").toString(), e);
                    continue;
                }
                IInterfaceDef curDef = FactoryManager.getBeanFactory().getInterface(filename);
                // Added only when the parsed definition differs from the current factory's,
                // including when the current factory has none under this name.
                if (interfaceDef != null && !interfaceDef.equals(curDef)) {
                    beanFactory.addInterface(filename, interfaceDef);
                    log.info(new StringBuilder("Hot deploy interface [").append(filename).append("] success.").toString());
                }
            }
        }
    }

    //services.xml changed
    @SuppressWarnings("unchecked")
    protected boolean changeServicesCfg() {
        try {
            Document doc = XmlUtil.getDocument("cfg/etc/services.xml");
            // The previous lists come from the serialized snapshots named services and tasks, not
            // from the running servers.
            Object obj = Serializable2FileUtil.readObject("services");
            List<IServiceDef> oldServices = (List<IServiceDef>) obj;

            List<IServiceDef> newServices = xmlParser.getServiceDefs(doc);

            // Equal lists restart nothing and keep the snapshot; otherwise servers are adjusted
            // and the snapshot replaced.
            if (!newServices.equals(oldServices)) {
                compareAndDealServices(oldServices, newServices);
                Serializable2FileUtil.deleteSerialFile("services");
                Serializable2FileUtil.writeObject(newServices, "services");
            }

            obj = Serializable2FileUtil.readObject("tasks");
            List<ITaskDef> oldTaskDefs = (List<ITaskDef>) obj;
            List<ITaskDef> newTaskDefs = xmlParser.getTaskDefs(doc);
            if (!newTaskDefs.equals(oldTaskDefs)) {
                compareAndDealTasks(oldTaskDefs, newTaskDefs);
                Serializable2FileUtil.deleteSerialFile("tasks");
                Serializable2FileUtil.writeObject(newTaskDefs, "tasks");
            }
            return true;
        } catch (Exception e) {
            log.info("service hot deploy error.", e);
            return false;
        }
    }

    /**
     * Diffs the snapshot against the new service list by id. Each matched old entry is removed
     * from oldTasks, so what remains afterwards are services dropped from the config, and those
     * get closed. Example: old [A, B], new [B', C]. B is closed and B' started if on, leaving [A].
     * C has no match and is queued if on. Then A is closed and C started. A null old list changes
     * nothing.
     */
    private boolean compareAndDealServices(List<IServiceDef> oldTasks, List<IServiceDef> newTasks) {
        boolean isChanged = false;
        List<IServiceDef> startNew = new ArrayList<IServiceDef>();
        if (null != oldTasks) {
            for (IServiceDef newServiceDef : newTasks) {
                int oldSize = oldTasks.size();
                int i = 0;
                for (; i < oldSize; i++) {
                    IServiceDef oldServiceDef = oldTasks.get(i);
                    if (oldServiceDef.getId().equals(newServiceDef.getId())) {
                        // A differing same-id entry is closed if it was on and started if it is
                        // now on, so switching to off only closes it.
                        if (!oldServiceDef.equals(newServiceDef)) {
                            isChanged = true;
                            if (oldServiceDef.getState().equals("on")) {
                                Server.closeServer(oldServiceDef.getId());
                            }
                            if (newServiceDef.getState().equals("on")) {
                                Server.startServer(newServiceDef);
                            }
                        }

                        // Removing the match shrinks oldTasks, and break keeps i below oldSize so
                        // the entry is not treated as new.
                        oldTasks.remove(i);
                        break;
                    }
                }
                if (i == oldSize) {
                    isChanged = true;
                    if (newServiceDef.getState().equals("on")) {
                        startNew.add(newServiceDef);
                    }
                }
            }
        }
        // Leftover entries are closed whatever their state was, before any new service starts.
        if (null != oldTasks && oldTasks.size() > 0) {
            isChanged = true;
            for (IServiceDef serviceDef : oldTasks) {
                Server.closeServer(serviceDef.getId());
            }
        }
        if (startNew.size() > 0) {
            isChanged = true;
            for (IServiceDef serviceDef : startNew) {
                Server.startServer(serviceDef);
            }
            return isChanged;
        }
        return isChanged;
    }

    /**
     * The same diff as compareAndDealServices, applied to task definitions with tasks closed and
     * started instead of servers.
     */
    private boolean compareAndDealTasks(List<ITaskDef> oldTasks, List<ITaskDef> newTasks) {
        boolean isChanged = false;
        List<ITaskDef> startNew = new ArrayList<ITaskDef>();
        if (null != oldTasks) {
            for (ITaskDef newTaskDef : newTasks) {
                int oldSize = oldTasks.size();
                int i = 0;
                for (; i < oldSize; i++) {
                    ITaskDef oldServiceDef = oldTasks.get(i);
                    if (oldServiceDef.getId().equals(newTaskDef.getId())) {
                        if (!oldServiceDef.equals(newTaskDef)) {
                            isChanged = true;
                            if (oldServiceDef.getState().equals("on")) {
                                Server.closeTask(oldServiceDef.getId());
                            }
                            if (newTaskDef.getState().equals("on")) {
                                Server.startTask(newTaskDef);
                            }
                        }
                        oldTasks.remove(i);
                        break;
                    }
                }
                if (i == oldSize) {
                    isChanged = true;
                    if (newTaskDef.getState().equals("on")) {
                        startNew.add(newTaskDef);
                    }


                }
            }
        }
        if (null != oldTasks && oldTasks.size() > 0) {
            isChanged = true;
            for (ITaskDef serviceDef : oldTasks) {
                Server.closeTask(serviceDef.getId());
            }
        }
        if (startNew.size() > 0) {
            isChanged = true;
            for (ITaskDef serviceDef : startNew) {
                Server.startTask(serviceDef);
            }
            return isChanged;
        }
        return isChanged;
    }
}

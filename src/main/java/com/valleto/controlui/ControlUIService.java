/*
 * Keeps a set of named control UIs as JSON on disk and runs the enabled ones as live
 * ControlUIUserInterfaceService instances. configMap holds name-to-layout entries mirrored to
 * controlUIConfig.json, and each UI has a folder under data/controlui holding <name>.json plus its
 * images. startService builds an instance from a stored object and puts it in serviceList, or in
 * previewService for previews. Clicks, scripted get/set calls and state changes go to those
 * instances, and most changes end with broadcastMessage on the execution service. Device sessions
 * live in each instance's allowedDevicesDetails map under "count" and "ipList"; a once-a-minute
 * scheduler removes idle IPs from it.
 */
package com.valleto.controlui;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valleto.common.domains.QRCodeButtonExecutionResponse;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.helpers.Constants;
import com.valleto.common.services.CommonAbstractService;
import com.valleto.common.util.GenerateQRCode;
import com.valleto.common.util.SortableStrings;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;
import com.valleto.controlui.ControlUIUserInterfaceService.Button;
import com.valleto.controlui.ControlUIUserInterfaceService.PageSettings;
import com.valleto.controlui.domains.ButtonFunctionalType;
import com.valleto.controlui.domains.ControlUIButtonMode;
import com.valleto.controlui.domains.ControlUIElementType;
import com.valleto.controlui.domains.ControlUiButtonImage;
import com.valleto.controlui.domains.ControlUiCurrentState;
import com.valleto.controlui.domains.ErrorObject;
import com.valleto.controlui.domains.PinType;
import com.valleto.controlui.domains.RestControlUIElement;
import com.valleto.controlui.domains.RestControlUILayout;
import com.valleto.controlui.domains.RestControlUIObject;
import com.valleto.controlui.domains.RestControlUIObjectConfig;
import com.valleto.controlui.domains.RestControlUIPage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Relies on commonServiceManager from the base class for configuration, logging, presets and
 * broadcasts. The maps below are plain HashMaps with no synchronization, yet serviceList is also
 * read by the scheduler thread started in startScheduler.
 */
public class ControlUIService extends CommonAbstractService {
	
	/**
	 * Keys are UI names and values are layout display strings such as "Tablet (1024x768)", which
	 * convertDimensions parses. Each method that changes this map calls writeConfigFile right
	 * after, so the JSON file tracks it.
	 */
	private Map<String, String> configMap = new HashMap<>(); //<name,layout>
	
	/**
	 * Holds only the UIs that startService found enabled. getUI, clickElement and the scripted
	 * calls treat a missing key as "service unavailable" or "service disabled", so removing an
	 * entry takes a UI offline without touching its files.
	 */
	protected Map<String, ControlUIUserInterfaceService> serviceList = new HashMap<>();
	
	/**
	 * Preview instances are keyed "preview_<id>". startService fills this map when called with
	 * preview=true, and stopPreview empties it; nothing else removes entries.
	 */
	private Map<String, ControlUIUserInterfaceService> previewService = new HashMap<>();
	
	 /**
	  * Static, so it is shared by every instance of this class. validatePin and validateControlui
	  * check it before calling startScheduler, which sets it, so the timeout task is normally
	  * scheduled once.
	  */
	 public static boolean isSchedulerStarted = false;
	 /**
	  * Accepted session durations for changeControlUIState. A value of 0 is also accepted outside
	  * this list; checkAndTimeoutControlui skips expiry when the duration is not positive. Each
	  * value is multiplied by Constants.ONE_MIN_TIME_OFFSET before it is compared with elapsed
	  * milliseconds.
	  */
	 private static List<Integer> TIMEOUT=Arrays.asList(5,10,20,30,60,120,180,240);
	 
	 ObjectMapper mapper=new ObjectMapper();

	/**
	 * Loads configMap from disk, starts an instance for each listed UI that is not already
	 * running, then deletes every subfolder of the controlui directory that is neither configured
	 * nor running, except "controluibuttons". Preview folders (kept in previewService, not
	 * serviceList) and leftover temp_ import folders are therefore deleted by every call,
	 * including the one inside duplicatePageConfiguration.
	 */
	public void init() {
		File file=new File(getConfigPath());
	byte[] data=null;
	 String fileData="";
	 if(file.exists()){
		 try {
			data=Utils.readFile(file);
			fileData=new String(data,"UTF-8");
			// If the file is empty, configMap keeps its current contents: empty on the first call,
			// or the previous map on later calls.
			if(!Utils.checkNullEmpty(fileData))
				configMap= Utils.readJson(fileData, Map.class);
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error reading groups",e);
					}
	 }
	 if(!configMap.isEmpty()){
	 Set<Entry<String,String>> entrySet=configMap.entrySet();
	 for(Entry<String,String> entry:entrySet) {
		// Skipping UIs that are already running keeps their device list, current page and button
		// states. Rebuilding them would reset all three. startService itself ignores UIs whose
		// stored config is disabled.
		if (!serviceList.containsKey(entry.getKey()))
			startService(entry.getKey(), getPageObject(entry.getKey()),false);
	 	}
	 }
	 File baseDir = new File(getControlUIDir());
	 for (final File folder : baseDir.listFiles()) {
	       if (folder.isDirectory()) {
	    	   // Example: configMap holds only "lobby" and the directory contains lobby,
	    	   // controluibuttons and temp_upload.zip. Only temp_upload.zip is deleted. Plain
	    	   // files in the directory are never touched, because only directories are
	    	   // considered.
	    	   if (!configMap.containsKey(folder.getName()) && !serviceList.containsKey(folder.getName()) && !Utils.checkEqualsIgnoreNullAndCase(folder.getName(), "controluibuttons")) {
	    		   try {
					FileUtils.deleteDirectory(folder);
				} catch (IOException e) {
					commonServiceManager.getLogService().logError("Error deleting directory:"+folder.getAbsolutePath(),e);
				}
	    	   				}
	    	   
	    	  			}
	      	  }
	
	}
	
	/**
	 * Reads <dir>/<page>/<page>.json. If the file is missing, empty or fails to parse, a newly
	 * constructed RestControlUIObject is returned, so callers get an object with default contents
	 * rather than null. Read errors are logged without the exception.
	 */
	public RestControlUIObject getPageObject(String page) {
		RestControlUIObject uiObject = new RestControlUIObject();
		 File file=new File(getControlUIDir()+File.separator+page+File.separator+page+".json");
		 String fileData="";
		 byte[] data=null;
		 if(file.exists()){
			 try {
				data=Utils.readFile(file);
				fileData=new String(data,"UTF-8");
				if(!Utils.checkNullEmpty(fileData))
					uiObject = Utils.readJson(fileData, RestControlUIObject.class);
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error reading file "+page+".json");
						}
		 }
		 return uiObject;
	}
	
	/**
	 * Rewrites the whole file as JSON of configMap. Failures are only logged, so the in-memory map
	 * can then differ from disk, and getControlUIPagelist and getMatchingUiName read the disk
	 * copy.
	 */
	public void writeConfigFile() {
		
		File file=new File(getConfigPath());
		try {
			PrintWriter writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
			writer.println(Utils.writeJson(configMap));
			writer.close();
		} catch (FileNotFoundException e) {
			commonServiceManager.getLogService().logError("Could not write to group file",e);
		} catch (UnsupportedEncodingException e) {
			commonServiceManager.getLogService().logError("Could not write to group file",e);
		}
	}
	
	/**
	 * Creates data/controlui with mkdir, which makes only the last level, so the data folder must
	 * already exist under the home directory. Nearly every path in this class is built through
	 * this method, so the existence check runs on each call.
	 */
	public String getControlUIDir() {
		String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
		String controlUIString = homeDir + File.separator + "data"+File.separator+"controlui";
		File controlUIfile = new File(controlUIString);
		if (!controlUIfile.exists()) {
			controlUIfile.mkdir();
		}
		return controlUIString;
	}
	
	public String getConfigPath() {
		 return getControlUIDir() + File.separator + "controlUIConfig.json";
	}
	
	public Map<String, String> getConfigList() {
		return this.configMap;
	}
	
	/**
	 * Removes the folder, the config entry and any running instance, persists the config, and
	 * returns the remaining entries sorted with SortableStrings. Preview instances are left alone.
	 */
	public Object delete(String name) {
		deletePageFolder(name);
		configMap.remove(name);
		serviceList.remove(name);
		writeConfigFile();
		TreeMap<String, String> tm = new TreeMap<String, String>(new SortableStrings());	
		tm.putAll(configMap);
		return tm;
	}
	
	/**
	 * id is the bare preview id returned by createPreview; the prefix is added here.
	 * deletePageFolder catches its own errors, so the method returns true even when no preview or
	 * folder existed.
	 */
	public boolean stopPreview(String id){
		String pageName = "preview_" + id;
		try {
			if (previewService.containsKey(pageName)) {
				previewService.remove(pageName);
			}
			deletePageFolder(pageName);
			return true;
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error in stopping preview");
			return false;
		}
		
	}
	
	/**
	 * The isInControlUIDir guard means a name that resolves outside the controlui directory is
	 * never deleted, and neither is the directory itself. Errors are logged, not thrown.
	 */
	private void deletePageFolder(String name) {
		try {
			File f = new File(getControlUIDir()+File.separator+name);
			if (f.exists() && isInControlUIDir(f)) {
				FileUtils.deleteDirectory(f);
			}
			
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error deleting page "+name);
		}
	}
	
	/**
	 * Compares canonical paths and requires the base path plus a separator as prefix. Example with
	 * base /h/data/controlui: name "lobby" passes; "../presets" resolves to /h/data/presets and
	 * fails; "" resolves to the base itself and fails because the trailing separator is missing.
	 * An IOException yields false.
	 */
	private boolean isInControlUIDir(File file) {
		try {
			String base = new File(getControlUIDir()).getCanonicalPath();
			return file.getCanonicalPath().startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Saves an edited UI. The steps are: check for a name clash on rename, check both paths,
	 * capture the old config, give elements new ids, write the JSON, rename the folder if the name
	 * changed, broadcast if the enabled flag flipped, delete unreferenced files, and restart the
	 * instance. It returns an ErrorObject on a clash, Boolean false on a path or write failure,
	 * and true on success.
	 */
	public Object savePageData(String pageName, RestControlUIObject uiObject) {
		// Only a rename can clash. Saving under the page's current name always goes on, even
		// though that name is already in configMap.
		if (!Utils.checkEquals(uiObject.getName(),pageName)) {
			if (configMap.containsKey(uiObject.getName())) {
				ErrorObject err = new ErrorObject();
				err.setErrorMessage("nameAlreadyExists");
				return err;
			}
		}
		File file=new File(getControlUIDir()+File.separator+pageName);
		if (!isInControlUIDir(file) || !isInControlUIDir(new File(getControlUIDir()+File.separator+uiObject.getName()))) {
			return false;
		}
		if(!file.exists()){
			file.mkdir();
		}
		
		// This is read before the write below replaces the file, so savedConfig holds the previous
		// enabled flag that is compared at the end.
		RestControlUIObjectConfig savedConfig = getPageObject(pageName).getConfig();
		
		file=new File(getControlUIDir()+File.separator+pageName+File.separator+pageName+".json");
		
		Map<String, RestControlUIPage> pages = uiObject.getPages();
		
		for (Entry<String, RestControlUIPage> entry : pages.entrySet()) {
			RestControlUIPage uiPage = entry.getValue();
			String page=entry.getKey();
			List<RestControlUIElement> list = uiPage.getList();
			for (RestControlUIElement element : list) {
				// Ids take the form page-index-left-top. For example, the third element on
				// "controlui.homePage" at left 40, top 120 becomes "controlui.homePage-2-40-120".
				// startService and getUI build the same string and then strip whitespace, so ids
				// written here equal the Button keys when the page name and coordinates contain no
				// whitespace.
				String id = page+"-"+ list.indexOf(element) + "-" + Utils.getString(element.getLeft()) + "-" + Utils.getString(element.getTop());
				element.setId(id);
			}
		}
		uiObject.setPages(pages);
		PrintWriter writer = null;
		try {
			// getPage returns an object with edited=false when no JSON exists yet, so this flag
			// tells a stored layout apart from a layout that has never been saved.
			uiObject.setEdited(true);
			writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
			writer.println(Utils.writeJson(uiObject));
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Could not write to group file",e);
			return false;
		} finally {
			if (writer != null) {
				writer.close();
			}
			
		}
		
		// The rename happens after the write, so the JSON is written under the old name first.
		// changePageName then renames it to <new>.json inside the folder and moves the folder to
		// <new>. The old instance is removed here and the new one is started under the new name
		// below.
		if (!Utils.checkEquals(uiObject.getName(),pageName)) {
			changePageName(pageName, uiObject.getName());
			serviceList.remove(pageName);
			pageName = uiObject.getName();
		}
		
		// A broadcast happens here only when the stored enabled flag differs from the new one.
		// startService may broadcast again when it starts an instance.
		if (uiObject.getConfig().isServiceEnabled() != savedConfig.isServiceEnabled()) {
			commonServiceManager.getControlUIExecutionService().broadcastMessage();
		}
		
		// Deletes files in the page folder that the saved object no longer references. It runs
		// after the rename so it scans the folder under its final name.
		clearImages(pageName, uiObject);
		
		// With preview=false, a disabled config removes any running instance instead of starting
		// one. An enabled config rebuilds the instance, which resets its device list and current
		// page.
		startService(pageName, uiObject,false);
			
		return true;
	}

	
	/**
	 * Writes the editor's raw map as preview_<uid>/preview_<uid>.json. createPreview calls this
	 * after duplicatePageConfiguration has copied the page folder without its JSON, then loads the
	 * result with getPageObject.
	 */
	public Object savePreviewData(String uid, Map<String, Object> map) {
		
		uid = "preview_"+uid;
			
		File file=new File(getControlUIDir()+File.separator+uid);
		if(!file.exists()){
			file.mkdir();
		}
		file=new File(getControlUIDir()+File.separator+uid+File.separator+uid+".json");
		
		PrintWriter writer = null;
		try {
			writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
			writer.println(Utils.writeJson(map));
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Could not write to group file",e);
			return false;
		} finally {
			if (writer != null) {
				writer.close();
			}
				
		}
	
		return true;
	}
	
	
	/**
	 * Reads controlUIConfig.json from disk on every call instead of using configMap. On success it
	 * returns a TreeMap sorted by SortableStrings; if the file is missing or unreadable it returns
	 * an empty HashMap. getMatchingUiName depends on this, so name lookups reflect what was last
	 * written to disk.
	 */
	public Map<String, String> getControlUIPagelist(){
		File file=new File(getControlUIDir()+File.separator+"controlUIConfig.json");
		byte[] data=null;
		 String fileData="";
		 Map<String, String> controluiMap=new HashMap<>();
		 
		 if(file.exists()){
			 try {
				 data=Utils.readFile(file);
				 fileData=new String(data,"UTF-8");

				controluiMap= Utils.readJson(fileData, Map.class);
			TreeMap<String, String> tm = new TreeMap<String, String>(new SortableStrings());	
			tm.putAll(controluiMap);
			return tm;
				 
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error reading controlUIConfig",e);
						}
		 }
		 
		return controluiMap;
		
	}
	
	/**
	 * Calls init first, which reloads configMap and deletes folders of UIs that are not running,
	 * including earlier previews. A normal copy adds a config entry, copies the folder, renames
	 * <page>.json to <new>.json, and stores the copy as disabled. A preview copy leaves configMap
	 * unchanged and deletes the copied JSON, so makeControluiDisable finds no file and
	 * savePreviewData supplies the JSON later.
	 */
	public Object duplicatePageConfiguration(String pageName, String newName, boolean isPreview) {
		init();
		if (!isInControlUIDir(new File(getControlUIDir()+File.separator+newName))) {
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("errorLoadingPage");
			return errorObject;
		}
		// The path check runs before the clash check, so a new name that resolves outside the
		// directory reports errorLoadingPage rather than nameAlreadyExists.
		if (configMap.containsKey(newName)) {
			ErrorObject err = new ErrorObject();
			err.setErrorMessage("nameAlreadyExists");
			return err;
		}
		if (configMap.containsKey(pageName)) {
			
			if (!isPreview) {
				String layout = configMap.get(pageName);
				configMap.put(newName, layout);
				writeConfigFile();
			}
			
			File pageDir=new File(getControlUIDir()+File.separator+pageName);
			File newPageDir = new File(getControlUIDir()+File.separator+newName);
			if(!newPageDir.exists()){
				newPageDir.mkdir();
			}
			if(pageDir.exists()){
				try {
					FileUtils.copyDirectory(pageDir, newPageDir);
					if (!isPreview) {
						// copyDirectory keeps the source's file names, so the JSON arrives as
						// <old>.json and must be renamed for getPageObject(newName) to find it.
						File copiedFile = new File(getControlUIDir()+File.separator+newName+File.separator+pageName+".json");
						File renamedFile = new File(getControlUIDir()+File.separator+newName+File.separator+newName+".json");
						if (copiedFile.exists()) {
							copiedFile.renameTo(renamedFile);
						}
					}
					else {
						File copiedFile = new File(getControlUIDir()+File.separator+newName+File.separator+pageName+".json");
						copiedFile.delete();
					}
					// Passing false writes serviceEnabled=false, so a duplicated UI never goes
					// live until it is enabled explicitly.
					makeControluiDisable(newName,false);
					return true;
					}
				catch (Exception e) {
					commonServiceManager.getLogService().logError("Error in loading page "+pageName,e);
					ErrorObject errorObject = new ErrorObject();
					errorObject.setErrorMessage("errorLoadingPage");
					return errorObject;
				}
		}
		else {
			
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("notFound");
			
		    return errorObject; 
		}
		
	}
		else {
	
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("notFound");
		
		return errorObject;
	
	
		}
		
	}
	
	
	/**
	 * Scripted state change for a whole UI. The name is matched case-insensitively, and the state
	 * must be "enabled", "disabled" or "logout" in any case; a null state throws
	 * NullPointerException at the toLowerCase call. The config is taken from the running instance
	 * when there is one, otherwise from disk. It is then validated, written to disk, and the
	 * instance is restarted or removed. The call blocks for Constants.LONG_DELAY before returning.
	 */
	public Map<String, Object> changeControlUIState(String controlUIName, String state, Integer timeout, Integer clients, String pin,
        PinType pinType) throws AppException {
    Map<String, Object> response = new HashMap<>();
    state = state.toLowerCase();
    String matchingControlUIName = getMatchingUiName(controlUIName);
    if (matchingControlUIName != null) {
        ControlUIUserInterfaceService matchingService = serviceList.get(matchingControlUIName);
        RestControlUIObject uiObject;
        if (matchingService != null) {
            uiObject = serviceList.get(matchingControlUIName).getObject();
        } else {
            uiObject = getPageObject(matchingControlUIName);
        }
        if (!Utils.checkNullEmpty(uiObject)) {
            RestControlUIObjectConfig config = uiObject.getConfig();
            // Maps the lower-cased text to a code: "enabled"→1, "disabled"→0, "logout"→-1;
            // anything else becomes -2 and is rejected just below.
            int newState = state.equals("enabled")  ? 1 :
                                state.equals("disabled") ? 0 : state.equals("logout") ? -1 : -2;
            if (newState == -2) {
                ErrorObject errorObject = new ErrorObject();
                errorObject.setErrorMessage("invalid state");
                response.put("error", errorObject);
              	return response;
            }
            
            // Enabling with any pin type other than NONE requires a pin. A null pinType also
            // passes the != check, so enabling with a null pinType and an empty pin is rejected
            // here too.
            if(newState == 1 && Utils.checkNullEmpty(pin) && pinType!=PinType.NONE) {
            	ErrorObject errorObject = new ErrorObject();
                errorObject.setErrorMessage("invalid argument");
                response.put("error", errorObject);
              	return response;
            }
            
            // Logout drops the instance and broadcasts so clients lose the service. After
            // LONG_DELAY it starts a fresh instance from disk, whose ipList is empty and count is
            // 0, so every client must log in again. Execution then continues through the checks
            // and the file write below, and the final block only broadcasts because newState is
            // -1.
            if (newState == -1) { // force logout of the current users
                if (serviceList.containsKey(matchingControlUIName)) {
                    serviceList.remove(matchingControlUIName);
                }
                commonServiceManager.getControlUIExecutionService().broadcastMessage();
                try {
                    Thread.sleep(Constants.LONG_DELAY);
                } catch (InterruptedException e) {
                    commonServiceManager.getLogService().logError(e.getMessage());
                    e.printStackTrace();
                }
                RestControlUIObject reloadedUiObject = getPage(matchingControlUIName);
                startService(matchingControlUIName, reloadedUiObject, false);
                commonServiceManager.getControlUIExecutionService().broadcastMessage();
            } else {
                if (newState == 1) { // enable the service
                    config.setServiceEnabled(true);
                } else if (newState == 0) { // disable the service
                    config.setServiceEnabled(false);
                }
            }
             // when enabling, a missing timeout, client count or pin type falls back to its default
            
            if(state.equals("enabled") && Utils.checkNullEmpty(timeout)) {
            	timeout=0;
            }
            // When enabling, a missing client count is written through as-is, which clears any
            // earlier limit. validatePin and validateControlui treat a null or 0 limit as no
            // limit.
            if(state.equals("enabled") && Utils.checkNullEmpty(clients)) {
            	config.setAllowedDevices(clients);
            }
            if(state.equals("enabled") && Utils.checkNullEmpty(pinType)) {
            	pin="";pinType=PinType.NONE;
            }
            // A null timeout leaves the stored value alone unless the UI is being enabled, in
            // which case it was set to 0 above. Example: 15 is rejected as invalid, 30 is stored,
            // and 0 is stored and turns off expiry.
            if (timeout != null) {
                if (!Utils.checkNullEmpty(timeout) && !timeout.equals(0) && !TIMEOUT.contains(timeout)) {
                    ErrorObject errorObject = new ErrorObject();
                    errorObject.setErrorMessage("invalid timeout value");
                    response.put("error", errorObject);
                  	return response;
                }
                config.setValidDurationTime(timeout);
            }
            // A non-empty client count overwrites the stored limit for every state, including
            // disable and logout.
            if (!Utils.checkNullEmpty(clients)) {
                    config.setAllowedDevices(clients);
            }
            // The pin is applied only when both pin and pinType are non-null. For a type other
            // than NONE it must be exactly 4 characters and parse to 0..9999. Examples: "0042"
            // parses to 42 and is stored as "0042"; "12a4" throws NumberFormatException and is
            // rejected; "-123" has length 4 but parses to -123, fails the range check and is
            // rejected. For type NONE the pin is stored unchecked.
            if (pin != null && pinType!=null) {
            	    if(!pinType.equals(PinType.NONE)) {
            	    boolean error = false;
                    try {
                        if(pin.length()<4 || 4<pin.length()) {
                        	ErrorObject errorObject = new ErrorObject();
                            errorObject.setErrorMessage("invalid pin '" + pin + "'");
                            response.put("error", errorObject);
                          	return response;
                        }
                        Integer pinValue = Integer.parseInt(pin);
                        if(pinValue>-1 && pinValue <10000) {
                        	config.setPin(pin);
                            config.setPinType(pinType);
                        }else {
                        	 commonServiceManager.getLogService().logInfo("invalid pin value");
                             error = true;
                        	
                        }
                       
                    } catch (NumberFormatException e) {
                        commonServiceManager.getLogService().logError("invalid pin format");
                        error = true;
                    }
                    if (error) {
                    	ErrorObject errorObject = new ErrorObject();
                        errorObject.setErrorMessage("invalid pin '" + pin + "'");
                        response.put("error", errorObject);
                      	return response;
                    	
                    }
            	   
            	}
            	else {
            		config.setPin(pin);
                    config.setPinType(pinType);
            	}
                
            }
            uiObject.setConfig(config);
            // The file is written under the matched name, so a caller passing "LOBBY" updates
            // lobby/lobby.json. "success" is put into the response before the writer is closed.
            File file = new File(getControlUIDir() + File.separator + matchingControlUIName + File.separator + matchingControlUIName + ".json");
            PrintWriter writer = null;
            try {
                writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
                writer.println(Utils.writeJson(uiObject));
                response.put("success", true);
            } catch (Exception e) {
                commonServiceManager.getLogService().logError("Could not write to file", e);
                ErrorObject errorObject = new ErrorObject();
                errorObject.setErrorMessage("could not write");
                response.put("error", errorObject);
              	return response;
            } finally {
                if (writer != null) {
                    writer.close();
                }
            }
            // A running UI is removed on disable and rebuilt from disk on enable, so the new pin
            // and timeout take effect and its device list starts empty. A UI that is not running
            // is started only on enable. The broadcast below runs in every case, so a running UI
            // gets two broadcasts.
            if (serviceList.containsKey(matchingControlUIName)) {
                if (newState == 0) {
                    serviceList.remove(matchingControlUIName);
                } else if (newState == 1) {
                    startService(matchingControlUIName, getPage(matchingControlUIName),false);
                }

                commonServiceManager.getControlUIExecutionService().broadcastMessage();
            } else if (newState == 1) {
                startService(matchingControlUIName, getPage(matchingControlUIName),false);
            }
            commonServiceManager.getControlUIExecutionService().broadcastMessage();
            try {
                Thread.sleep(Constants.LONG_DELAY);
            } catch (InterruptedException e) {
                commonServiceManager.getLogService().logError(e.getMessage());
                e.printStackTrace();
            }
        	return response;
            }
        }else {
        	
        	ErrorObject errorObject = new ErrorObject();
            errorObject.setErrorMessage("ui '" + controlUIName + "' not found");
            response.put("error", errorObject);
          	return response;
        }
	// Reached only when Utils.checkNullEmpty considers the loaded object empty. The caller then
	// gets an empty map with neither "success" nor "error".
	return response;
    
}
	
	
	/**
	 * Reports the stored state from disk, not the running instance. A null or 0 timeout or client
	 * count is shown as "", and "login" carries the trimmed pin. Example: duration 30, devices 0,
	 * pin " 1234" gives timeout "30", clients "", login "1234".
	 */
	public Map<String, Object> getControlUIState(String controlUIName) {
	    Map<String, Object> response = new HashMap<>();
	    String matchingControlUIName = getMatchingUiName(controlUIName);
	    if (matchingControlUIName != null) {
	        RestControlUIObject uiObject = getPageObject(matchingControlUIName);
	        if (!Utils.checkNullEmpty(uiObject)) {
	            RestControlUIObjectConfig config = uiObject.getConfig();
	            response.put("state", config.isServiceEnabled() ? "enabled" : "disabled");
	            response.put("timeout", (config.getValidDurationTime() != null && !config.getValidDurationTime().equals(Integer.valueOf(0))) ? Utils.getString(config.getValidDurationTime()) : "");
	            response.put("clients", (config.getAllowedDevices() != null && !config.getAllowedDevices().equals(Integer.valueOf(0))) ? Utils.getString(config.getAllowedDevices()) : "");
	            response.put("login", (config.getPin() != null) ? config.getPin().trim() : "");
	            return response;
	        } else {
	        	ErrorObject errorObject = new ErrorObject();
	            errorObject.setErrorMessage("ui '" + controlUIName + "' not found");
	            response.put("error", errorObject);
	          	return response;
	        }
	    } else {
	    	ErrorObject errorObject = new ErrorObject();
            errorObject.setErrorMessage("ui '" + controlUIName + "' not found");
            response.put("error", errorObject);
          	return response;
	    }
	}
	

	/**
	 * Does nothing when the config is null. If the UI is a preview or is enabled, it builds an
	 * instance that starts on controlui.homePage with count 0 and an empty ipList, and creates one
	 * PageSettings per page containing its buttons. It then registers the instance, runs the
	 * initial preset and broadcasts. For a disabled, non-preview UI it removes any running
	 * instance instead.
	 */
	private void startService(String pageName, RestControlUIObject uiObject,boolean preview) {
		if(uiObject.getConfig() != null){
			try {
				if(preview || uiObject.getConfig().isServiceEnabled()){
			
				
					commonServiceManager.getLogService().logInfo("Starting Page "+pageName);
				ControlUIUserInterfaceService uiService = new ControlUIUserInterfaceService();
				uiService.setName(pageName);
				uiService.setObject(uiObject);
				uiService.setLastUpdated(System.currentTimeMillis());
				uiService.setCurrentPage("controlui.homePage");
                Map<String, Object> deviceDetailsMap = new HashMap<>();
                deviceDetailsMap.put("count",0);
                deviceDetailsMap.put("ipList",new HashMap<String,String>());
                uiService.setAllowedDevicesDetails(deviceDetailsMap);
				Map<String, RestControlUIPage> pages = uiObject.getPages();
				for (Entry<String, RestControlUIPage> entry : pages.entrySet()) {
					RestControlUIPage uiPage = entry.getValue();
					String page=entry.getKey();
					List<RestControlUIElement> list = uiPage.getList();
					ControlUIUserInterfaceService.PageSettings pageSettings = uiService.new PageSettings();
					for (RestControlUIElement element : list) {
						// Each element has its own try, so one malformed element is logged and
						// skipped while the rest of the page still loads.
						try {
							// Only BUTTON elements get Button objects. Labels, images and sliders
							// stay as plain elements in uiObject, which getUI and the scripted set
							// calls read and change directly.
							if (element.getType().equals(ControlUIElementType.BUTTON)) {
								ControlUIUserInterfaceService.Button button = uiService.new Button(page);
								String id = page+"-"+ list.indexOf(element) + "-" + Utils.getString(element.getLeft()) + "-" + Utils.getString(element.getTop());
								// Whitespace is stripped: page "Page 2" at index 0, left 10, top
								// 20 gives "Page2-0-10-20". getUI applies the same step, so its
								// lookups into getButtonMap use identical keys.
								id=id.replaceAll("\\s", "");
								button.setId(id);
								if (!Utils.checkNullEmpty(element.getAnalyticsButtonType())) {
									button.setAnalyticsButtonType(element.getAnalyticsButtonType());
									
								}
								if (!Utils.checkNullEmpty(element.getState1().getGoToPageState())) {
									button.setGoToPageState1(element.getState1().getGoToPageState());
								}
								if (!Utils.checkNullEmpty(element.getState2().getGoToPageState())) {
									button.setGoToPageState2(element.getState2().getGoToPageState());
								}
								if (!Utils.checkNullEmpty(element.getFunctionName())) {
									button.setFunctionName(element.getFunctionName());
								}
								if (!Utils.checkNullEmpty(element.getDevice())) {
									button.setDevice(element.getDevice());
								}
								if (element.getFunctionalType() != null) {
									button.setFunctionalType(element.getFunctionalType());
								}
								else {
									// A missing functional type is treated as MOMENTARY. This also
									// decides which of the presets below are copied onto the
									// button.
									button.setFunctionalType(ButtonFunctionalType.MOMENTARY);
								}
								if(!Utils.checkNullEmpty(element.getState1().getPreset())) {
									button.setPreset1(element.getState1().getPreset());
								}
								
							
								// The state-2 preset is kept only for TOGGLE buttons and for SPLIT
								// buttons whose function name is "receiver" or, in the next block,
								// "all_receiver". Other types keep only preset1, and MOMENTARY
								// also keeps presetOnRelease.
								if ((button.getFunctionalType() == ButtonFunctionalType.TOGGLE) || (button.getFunctionalType() == ButtonFunctionalType.SPLIT && !Utils.checkNullEmpty(button.getFunctionName()) && button.getFunctionName().equals("receiver"))) {
									if(!Utils.checkNullEmpty(element.getState2().getPreset())) {
										button.setPreset2(element.getState2().getPreset());
									}
								}
								
								if(button.getFunctionalType() == ButtonFunctionalType.SPLIT && !Utils.checkNullEmpty(button.getFunctionName()) && button.getFunctionName().equals("all_receiver")) {
									if(!Utils.checkNullEmpty(element.getState2().getPreset())) {
										button.setPreset2(element.getState2().getPreset());
									}
								}
								
								if(button.getFunctionalType() == ButtonFunctionalType.MOMENTARY) {
									if(!Utils.checkNullEmpty(element.getState1().getPresetOnRelease())) {
										button.setPresetOnRelease(element.getState1().getPresetOnRelease());
									}
								}
								// pageSettings is created fresh for each page, so exclusive groups
								// only gather buttons of the same page even when another page uses
								// the same group name.
								if (!Utils.checkNullEmpty(element.getGroup())) {
									String group = element.getGroup();
									button.setGroup(group);
									if (pageSettings.getExclusiveButtonsMap().containsKey(group)) {
										pageSettings.getExclusiveButtonsMap().get(group).add(button);
									}
									else {
										List<Button> buttons = new ArrayList<>();
										buttons.add(button);
										pageSettings.getExclusiveButtonsMap().put(group, buttons);
									}
								}
								if (!Utils.checkNullEmpty(element.getName())) {
									String name = element.getName();
									button.setName(name);
									// pressButton and the scripted calls turn names into ids
									// through this map. If two buttons on one page share a name,
									// the later one in the list wins.
									pageSettings.getNameIdMap().put(name, button.getId());
								}
								if (!Utils.checkNullEmpty(element.getInitialState())) {
									String initialState = element.getInitialState();
									// These are case-sensitive substring checks. "state2Disabled"
									// starts the button in state 2 and disabled, while "disabled"
									// in lower case does not match.
									if (initialState.contains("state2")) {
										button.setState1(false);
									}
									if (initialState.contains("Disabled")) {
										button.setDisabled(true);
										button.setBtnDisabled(true);
									}
								}
								button.setState1FunctionElements(element.getState1().getFunctionElements());
								button.setState2FunctionElements(element.getState2().getFunctionElements());
								button.setState1BtnImages(element.getState1().getBtnImages());
								button.setState2BtnImages(element.getState2().getBtnImages());
								pageSettings.getButtonMap().put(button.getId(), button);
							}
						} catch (Exception e) {
							commonServiceManager.getLogService().logError("Error getting ui element",e);
						}
					}
					uiService.getPageMap().put(page, pageSettings);
				}
				// The instance is registered before the initial preset runs and before the
				// broadcast, so both already see it as running.
				if (preview) {
					previewService.put(pageName, uiService);
				}
				else {
					serviceList.put(pageName, uiService);
				}
				
				// The initial preset runs every time an instance starts, including restarts caused
				// by save, enable, logout and init. A preset failure is logged and the instance
				// stays registered.
				if (uiObject.getConfig().getInitialPreset() != null) {
					String initialPreset = uiObject.getConfig().getInitialPreset();
					if (!Utils.checkNullEmpty(initialPreset)) {
						try {
							commonServiceManager.getControlUIExecutionService().loadPreset(initialPreset);
							commonServiceManager.getLogService().logInfo("Executing preset "+initialPreset);
						} catch (Exception e) {
							commonServiceManager.getLogService().logError("Exception in executing preset "+initialPreset,e);
						}
					}
				}
				commonServiceManager.getControlUIExecutionService().broadcastMessage();
				}
				else {
					if (serviceList.containsKey(pageName)) {
						serviceList.remove(pageName);
					}
				}
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error starting page"+pageName, e);
			}
		}
		
		
		
	}
	
	
	/**
	 * Builds the set of file names the object references: <page>.json, page background images,
	 * each element's state images and each btnImages img1/img2 pair. It then deletes every other
	 * entry in the page folder. File.delete cannot remove a non-empty directory, so a populated
	 * presets subfolder survives this step.
	 */
	private void clearImages(String pageName, RestControlUIObject uiObject) {
		try {
			Set<String> fileNames = new HashSet<>();
			fileNames.add(pageName+".json");
			Map<String, RestControlUIPage> pages = uiObject.getPages();
			for (String key : pages.keySet()) {
				RestControlUIPage uiPage = pages.get(key);
				if (!Utils.checkNullEmpty(uiPage.getBackgroundImage())) {
					String fileName = Utils.getString(uiPage.getBackgroundImage());
					fileNames.add(fileName);
				}
				List<RestControlUIElement> list = uiPage.getList();
				for (RestControlUIElement element : list) {
					if(element.getState1().getImage()!=null) {
						String fileName = Utils.getString(element.getState1().getImage());
						fileNames.add(fileName);
					}
					if(element.getState2().getImage()!=null) {
						String fileName = Utils.getString(element.getState2().getImage());
						fileNames.add(fileName);
					}
					if (!Utils.checkNullEmpty(element.getState1().getBtnImages())) {
						for (ControlUiButtonImage controlUiButtonImage : element.getState1().getBtnImages()) {
							String fileName1 = Utils.getString(controlUiButtonImage.getImg1());
							fileNames.add(fileName1);
							String fileName2 = Utils.getString(controlUiButtonImage.getImg2());
							fileNames.add(fileName2);
						}
					}
					if (!Utils.checkNullEmpty(element.getState2().getBtnImages())) {
						for (ControlUiButtonImage controlUiButtonImage : element.getState2().getBtnImages()) {
							String fileName1 = Utils.getString(controlUiButtonImage.getImg1());
							fileNames.add(fileName1);
							String fileName2 = Utils.getString(controlUiButtonImage.getImg2());
							fileNames.add(fileName2);
						}
					}
				}
			}
			File folder = new File(getControlUIDir()+File.separator+pageName);
			if (!Utils.checkNullEmpty(folder)) {
				if (!Utils.checkNullEmpty(folder.listFiles())) {
					List<File> listOfFiles = new ArrayList<>(Arrays.asList(folder.listFiles())); 
					Iterator<File> iterator = listOfFiles.iterator();
					while (iterator.hasNext()) {
						File f = iterator.next();
						if (!fileNames.contains(f.getName())) {
							commonServiceManager.getLogService().logInfo("Deleting file "+f.getName());
							f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error clearing images for ControlUI", e);
		}
	}
	
	/**
	 * The name is checked case-insensitively against the disk list, but the file path uses
	 * pageName exactly as passed. Throws AppException "notFound" for an unknown name and
	 * "errorLoadingPage" when the file cannot be parsed. When no JSON exists, it returns an
	 * unedited object whose dimensions come from the configMap layout string.
	 */
	public RestControlUIObject getPage(String pageName) throws AppException {
		String matchingUIName = getMatchingUiName(pageName);
		if (matchingUIName != null) {
			File file = new File(getControlUIDir()+File.separator+pageName+File.separator+pageName+".json");
			RestControlUIObject uiObject = new RestControlUIObject();
			byte[] data=null;
			 String fileData="";
			 if(file.exists()){
				 try {
					data=Utils.readFile(file);
					fileData=new String(data,"UTF-8");
					uiObject = Utils.readJson(fileData, RestControlUIObject.class);
				} catch (Exception e) {
					commonServiceManager.getLogService().logError("Error in loading page "+pageName,e);
					throw new AppException("errorLoadingPage");
				}
				
			}
			else {
				String layout = configMap.get(matchingUIName);
				RestControlUIObject controlUIObject = new RestControlUIObject();
				controlUIObject.setEdited(false);
				controlUIObject.getConfig().setDimension(convertDimensions(layout));
				return controlUIObject;
			}
		 return uiObject;
		} else {
			throw new AppException("notFound");
		}
		
	}
	
	/**
	 * Takes the last parenthesised group of the display string. Example: "Tablet (1024x768)"
	 * splits on "(" into "Tablet " and "1024x768)", the part before ")" is "1024x768", and
	 * lower-case "x" splits it into width 1024 and height 768. Upper-case "X" works because of
	 * toLowerCase. A size without "x" throws ArrayIndexOutOfBoundsException.
	 */
	private RestControlUILayout convertDimensions(String displayValue) {
		RestControlUILayout layout = new RestControlUILayout();
		layout.setDisplay(displayValue);
		String[] parenParts = displayValue.split("\\(");
		String lastPart = parenParts[parenParts.length -1];
		String size = lastPart.split("\\)")[0];
		String[] widthHeight = size.toLowerCase().split("x");
		layout.setWidth(Utils.getIntegerValue(widthHeight[0]));
		layout.setHeight(Utils.getIntegerValue(widthHeight[1]));
		return layout;
	}
	
	/**
	 * Renames the JSON inside the old folder first, then the folder, giving <new>/<new>.json.
	 * renameTo results are ignored. configMap is updated only when the old name was listed.
	 * Running instances are not touched here; savePageData handles serviceList.
	 */
	public Object changePageName(String oldName, String newName) {
		if (configMap.containsKey(newName)) {
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("pageAlreadyExists");
			return errorObject;
		}
		try {
			if (!isInControlUIDir(new File(getControlUIDir()+File.separator+oldName)) || !isInControlUIDir(new File(getControlUIDir()+File.separator+newName))) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("errorChangingPageName");
				return errorObject;
			}
			File file=new File(getControlUIDir()+File.separator+oldName+File.separator+oldName+".json");
			if(file.exists()){
				file.renameTo(new File(getControlUIDir()+File.separator+oldName+File.separator+newName+".json"));
			}
			file=new File(getControlUIDir()+File.separator+oldName);
			if(file.exists()){
				file.renameTo(new File(getControlUIDir()+File.separator+newName));
			}
			if (configMap.containsKey(oldName)) {
				String val = configMap.get(oldName);
				configMap.remove(oldName);
				configMap.put(newName, val);
				writeConfigFile();
			 }
			
			return true;
		}catch (Exception e) {
			commonServiceManager.getLogService().logError("Error in changing file name",e);
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("errorChangingPageName");
	        return errorObject;
		}
		
	}
	
	/**
	 * Returns the UI object of a running or preview instance. Non-PIN UIs record the caller's IP
	 * with the current time in ipList without raising "count", which is enough for clickElement to
	 * accept later clicks. Each element gets its whitespace-free id and, for known buttons, the
	 * Button's functional type and page. QR_CODE buttons get a freshly rendered QR image. The
	 * shared object itself is changed and returned.
	 */
	public Object getUI(String pageName, boolean preview, String ipAddress, String portRequested) throws AppException {
		RestControlUIObject uiObject = null;
		try {
		ControlUIUserInterfaceService uiService=null;
		if (!preview) {
			if (!serviceList.containsKey(pageName)) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("serviceUnavailable");
				return errorObject;
			}
			uiService = serviceList.get(pageName);
			uiObject= uiService.getObject();
			if (uiObject.getConfig() != null) {
                 RestControlUIObjectConfig config=uiObject.getConfig();
                boolean pinRequired=!config.getPinType().equals(PinType.NONE);
                if (!pinRequired) {
                    Map<String, Date> ipList = (Map<String, Date>) uiService.getAllowedDevicesDetails().get("ipList");
                    ipList.put(ipAddress, new Date());
                }
			}
		}
		else {
			// startPreview has already added the "preview_" prefix, so pageName is used as the
			// previewService key directly.
			if (!previewService.containsKey(pageName)) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("serviceUnavailable");
				return errorObject;
			}
			uiService = previewService.get(pageName);
			uiObject= uiService.getObject();
		}
		
		
		Map<String, RestControlUIPage> pages = uiObject.getPages();
		
		for (Entry<String, RestControlUIPage> entry : pages.entrySet()) {
			RestControlUIPage uiPage = entry.getValue();
			String page=entry.getKey();
			List<RestControlUIElement> list = uiPage.getList();
			
			for (RestControlUIElement element : list) {
				try {
					String id = page+"-"+ list.indexOf(element) + "-" + Utils.getString(element.getLeft()) + "-" + Utils.getString(element.getTop());
					id=id.replaceAll("\\s", "");
					element.setId(id);
					if (element.getType().equals(ControlUIElementType.BUTTON)) {
						if (uiService.getPageMap().get(page).getButtonMap().containsKey(id)) {
							Button button = uiService.getPageMap().get(page).getButtonMap().get(id);
							element.setFunctionalType(button.getFunctionalType());
							element.setPageName(button.getPage());
						}
						if (element.getFunctionalType().equals(ButtonFunctionalType.QR_CODE)) {
							String url = getButtonQrCodeUrl(element.getExternalUrl(), pageName, element.getId(), ipAddress,preview, portRequested);
							
							element.setQrcodeImageUrl(url);
							// The QR image is square, and its side is the larger of the element's
							// width and height.
							element.getState1().setImgSrc(getButtonQrCode(url, Math.max(element.getWidth(), element.getHeight())));
						}
					}
				} catch (Exception e) {
					commonServiceManager.getLogService().logError("Error setting id in controlui",e);
				}
				
			}
		}
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error getting page-UI",e);
		}
		return uiObject;
	}
	
	private String getButtonQrCodeUrl(String remoteIp, String pageName, String id, String ipAddress, boolean preview, String portRequested) throws UnsupportedEncodingException {
		Object securityKey = commonServiceManager.getCommonSecurityKeyService().getSecurityKey(false);
		if (Utils.checkNullEmpty(remoteIp) || Utils.checkEqualsIgnoreNullAndCase(remoteIp, "local")) {
			remoteIp = Utils.checkNullEmpty(commonServiceManager.getControlUIExecutionService().getLocalIPwithPort()) ? SystemInfo.getIPAddress() : commonServiceManager.getControlUIExecutionService().getLocalIPwithPort();
			remoteIp = remoteIp + ":" + portRequested;
		}
		remoteIp = URLDecoder.decode(remoteIp, "UTF-8");
		if (!remoteIp.startsWith("http")) {
			remoteIp = "http://"+remoteIp;
		}
		String content = remoteIp + "/api/v2/public/controlUI/" + pageName + "/qrButtons/" +id +"?key=" + securityKey + "&ip="+ipAddress+"&preview="+preview;
		return content;
	}
		
	/**
	 * Creates a timestamped jpg in the controlui directory containing a 1x1 image, has
	 * GenerateQRCode draw the content into that file, reads it back and re-encodes it to bytes.
	 * The file is deleted in finally. Returns null on any failure.
	 */
	private byte[] getButtonQrCode( String content, int width) throws JsonProcessingException, UnsupportedEncodingException {
		byte[] imageSrc = null;
		String fileName = System.currentTimeMillis() + ".jpg";
		File qrCodeFile = new File(getControlUIDir()+ File.separator + fileName);
		try {
			BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
	        Color transparent = new Color(0, 0, 0, 0);
	        image.setRGB(0, 0, transparent.getRGB());
			try {
				ImageIO.write(image, "jpg", qrCodeFile);
			} catch (IOException e) {
				commonServiceManager.getLogService().logError(e.getMessage());
			}
			
			GenerateQRCode.createQRImage(qrCodeFile, content,width, "jpg");
			
			BufferedImage bufferedImage = ImageIO.read(qrCodeFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			ImageIO.write(bufferedImage, "jpg", baos);
			baos.flush();
			imageSrc = baos.toByteArray();
			baos.close();
			qrCodeFile.delete();
			
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error in generating QR code");
			return imageSrc;
		}
		finally {
			if (qrCodeFile != null && qrCodeFile.exists()) {
				qrCodeFile.delete();
			}
		}
		return imageSrc;
	}
	
	/**
	 * A preview id gets the "preview_" prefix before lookup. For normal UIs, isPinPageRequired
	 * runs first and throws AppException for names that are not configured. When a PIN is still
	 * required for this IP, currentPage on the returned state is set to controlui.pinPage.
	 */
	public ControlUiCurrentState getState(String pageName, boolean preview, String ipAddress) throws AppException {
		if (preview) {
			pageName = "preview_"+pageName;
			if (previewService.containsKey(pageName)) {
				ControlUIUserInterfaceService uiService = previewService.get(pageName);
				return uiService.getCurrentState();
			}	
		}
		else {
			boolean isPinPageRequired = isPinPageRequired(pageName, ipAddress);
			if (serviceList.containsKey(pageName)) {
				ControlUIUserInterfaceService uiService = serviceList.get(pageName);
				ControlUiCurrentState currentState = uiService.getCurrentState();
				if (isPinPageRequired) {
					currentState.setCurrentPage("controlui.pinPage");
				}
				return currentState; 	
			}
		}
		ControlUiCurrentState errorObject = new ControlUiCurrentState();
        errorObject.setErrorMessage("serviceUnavailable");
        return errorObject;
	}
	
	/**
	 * Reads the stored config with getPage. A PIN is required when the pin type is not NONE and
	 * the UI is not running, the IP is empty, or the IP is not in the running instance's ipList.
	 * Otherwise it returns false.
	 */
	public boolean isPinPageRequired(String pageName,String ipAddress) throws AppException {
		RestControlUIObject page=getPage(pageName);
		if(page.getConfig() != null){
            boolean pinRequired=!page.getConfig().getPinType().equals(PinType.NONE);
            if(pinRequired) {
                ControlUIUserInterfaceService uiService = serviceList.get(pageName);
                if (uiService == null || Utils.checkNullEmpty(ipAddress)){
                    return true;
                }
                Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
                Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
                if(!ipList.containsKey(ipAddress)){
                    return true;
                }
            }
        }
        return false;
   }
	
	/**
	 * Prefixes the id and calls getUI in preview mode with a null IP, so no ipList is touched. It
	 * returns "serviceUnavailable" until createPreview has started the instance.
	 */
	public Object startPreview(String uid, String port) throws AppException {
		uid = "preview_"+uid;
		commonServiceManager.getLogService().logInfo("Starting preview :"+uid);
		return getUI(uid, true, null, port);
	}
	
	/**
	 * A running instance is used even when preview is true. With an IP, the IP must already be in
	 * ipList. If it is missing, no PIN needed returns "currentUIExpired", since a reload through
	 * getUI re-adds the IP, while PIN needed returns "userAlreadyLogout". On success the IP's time
	 * is refreshed, which restarts its idle timeout. An empty IP skips these checks.
	 */
	public Object clickElement(String uiName, String id, boolean preview, String ipAddress, boolean enableButton) throws AppException {
		if (serviceList.containsKey(uiName)) {
			ControlUIUserInterfaceService uiService = serviceList.get(uiName);
			if (!Utils.checkNullEmpty(ipAddress)) {
				boolean isPinPageRequired = isPinPageRequired(uiName, ipAddress);
				
				Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
				Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
				if(!ipList.containsKey(ipAddress)){
					ErrorObject errorObject = new ErrorObject();
					if (!isPinPageRequired) {
				        errorObject.setErrorMessage("currentUIExpired");  
				        commonServiceManager.getLogService().logInfo("uiNeedRefresh");
					}
					else {
						errorObject.setErrorMessage("userAlreadyLogout");
						commonServiceManager.getLogService().logInfo("userAlreadyLogout"); 
					}
			       
			       return errorObject;
				}
				// The scheduler measures idle time from this Date. With a 10-unit timeout, a click
				// 9 units after the last one restarts the count from zero.
				ipList.put(ipAddress, new Date());
		           deviceMap.put("ipList", ipList);
		           uiService.setAllowedDevicesDetails(deviceMap);
			}
			return uiService.clickButton(uiName, id,enableButton, ipAddress, true);
		}
		else {
			if (preview) {
				uiName = "preview_"+uiName;
				if (previewService.containsKey(uiName)) {
					ControlUIUserInterfaceService uiService = previewService.get(uiName);
					return uiService.clickButton(uiName, id, enableButton, ipAddress, false);
				}
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("serviceUnavailable");
		return errorObject;
	}
	
	/**
	 * Runs the same session checks as clickElement but returns a QRCodeButtonExecutionResponse,
	 * adding preset confirmation details through getPresetResult. The preview branch looks up
	 * uiName exactly as passed, without adding the prefix. A null click result on a running UI
	 * falls through to the preview check and then to "serviceUnavailable".
	 */
	public QRCodeButtonExecutionResponse clickElementWithQRCode(String uiName, String id, boolean preview, String ipAddress, boolean enableButton) throws AppException {
		QRCodeButtonExecutionResponse response = new QRCodeButtonExecutionResponse();
		if (serviceList.containsKey(uiName)) {
			ControlUIUserInterfaceService uiService = serviceList.get(uiName);
			if (!Utils.checkNullEmpty(ipAddress)) {
				boolean isPinPageRequired = isPinPageRequired(uiName, ipAddress);
				
				Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
				Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
				if(!ipList.containsKey(ipAddress)){
					if (!isPinPageRequired) {
						commonServiceManager.getLogService().logInfo("uiNeedRefresh");
						response.setError("currentUIExpired");
					}
					else {
						commonServiceManager.getLogService().logInfo("userAlreadyLogout");
						response.setError("userAlreadyLogout");
					}
			       
			       return response;
				}
				ipList.put(ipAddress, new Date());
		           deviceMap.put("ipList", ipList);
		           uiService.setAllowedDevicesDetails(deviceMap);
			}
			Map<String, Object> result = uiService.clickButton(uiName, id,enableButton, ipAddress, true);
			if (result != null) {
				return getPresetResult(uiService,id,result.get("error")== null ? false : true);
			}
			
		}
		if (preview) {
			if (previewService.containsKey(uiName)) {
				ControlUIUserInterfaceService uiService = previewService.get(uiName);
				Map<String, Object> result = uiService.clickButton(uiName, id, enableButton, ipAddress, true);
				if (result != null) {
					return getPresetResult(uiService,id,result.get("error")== null ? false : true);
				}
			}
		}
		response.setError("serviceUnavailable");
		return response;
	}
		
	/**
	 * Searches every page's button map for the id and reports the confirmation type of that
	 * button's preset1 as its "confirmation" value, together with the preset name. The error flag
	 * only sets "errorInPresetExecution"; it does not stop the lookup.
	 */
	private QRCodeButtonExecutionResponse getPresetResult(ControlUIUserInterfaceService uiService, String elementId, boolean error) {
		QRCodeButtonExecutionResponse response = new QRCodeButtonExecutionResponse();
		if (error) {
			response.setError("errorInPresetExecution");
		}
		for (String pageName : uiService.getPageMap().keySet()) {
			PageSettings pageSettings = uiService.getPageMap().get(pageName);
			for (String btnId : pageSettings.getButtonMap().keySet()) {
				if (Utils.checkEquals(elementId, btnId)) {
					Button btn = pageSettings.getButtonMap().get(btnId);
					String preset = btn.getPreset1();
					if (!Utils.checkNullEmpty(preset)) {
						Map<String, Object> data = commonServiceManager.getCommonPresetsService().getPresetConfirmationData(preset);
						commonServiceManager.getLogService().logInfo("Data Map : "+data);
						if (data != null) {
							response.setType(Utils.getString(data.get("confirmation")));
							response.setPresetName(preset);
						}
					}
				}
			}
		}
		return response;
	}
	
	/**
	 * Only running instances are consulted; a preview name always gets "serviceUnavailable".
	 */
	public Object executePreset(String uiName, String id) {
		if (serviceList.containsKey(uiName)) {
			ControlUIUserInterfaceService uiService = serviceList.get(uiName);
			return uiService.executePreset(id);
		}
		
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("serviceUnavailable");
		return errorObject;
	}
	
	/**
	 * Unlike clickElement, this does not call isPinPageRequired: any IP missing from ipList gets
	 * "userAlreadyLogout". In the preview branch the release is sent as clickButton with
	 * enableButton=false instead of releasedButton.
	 */
	public Object buttonReleasedElement(String uiName, String id, boolean preview, String ipAddress) {
		if (serviceList.containsKey(uiName)) {
			ControlUIUserInterfaceService uiService = serviceList.get(uiName);
			if (!Utils.checkNullEmpty(ipAddress)) {
				
				Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
				Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
				if(!ipList.containsKey(ipAddress)){
					ErrorObject errorObject = new ErrorObject();
				    errorObject.setErrorMessage("userAlreadyLogout");
				    commonServiceManager.getLogService().logInfo("userAlreadyLogout");
			      
			       
			       return errorObject;
				}
				ipList.put(ipAddress, new Date());
		           deviceMap.put("ipList", ipList);
		           uiService.setAllowedDevicesDetails(deviceMap);
			}
			return uiService.releasedButton(id);
		}
		else {
			if (preview) {
				uiName = "preview_"+uiName;
				if (previewService.containsKey(uiName)) {
					ControlUIUserInterfaceService uiService = previewService.get(uiName);
					return uiService.clickButton(uiName, id, false, ipAddress, false);
				}
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("serviceUnavailable");
		return errorObject;
	}
	
	/**
	 * The link target must be a running UI. The returned hash-route path gets a "/1.0" prefix when
	 * the config value "dev_env" is set.
	 */
	public Object clickLink(String pageName, String link) {
		if (serviceList.containsKey(link)) {
			return (commonServiceManager.getCommonConfigService().getValue("dev_env") != null ? "/1.0" : "") + "/#/control/"+link;
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("pageNotAvailable");
		return errorObject;
		
	}
	
	/**
	 * Reads the icons in controluibuttons/off as "state1" and those in controluibuttons/on as
	 * "state2". Keys are lower-cased file names and values are the raw bytes, so "Power.PNG"
	 * becomes "power.png" and names differing only in case overwrite each other. A missing folder
	 * is created and gives an empty map.
	 */
	public Object getButtonIcons(){ 
		Map<String, Map> buttonTypeMap = new HashMap<>();
		try {
			File buttonIconDir = new File(commonServiceManager.getCommonConfigService().getHomeDir()+File.separator+"systemicons"+File.separator+"controlui"+File.separator+"controluibuttons"+File.separator+"off");
			
			Map<String,Object> iconsMap=new HashMap<>();
			if (buttonIconDir.exists()) {
				for (File file : buttonIconDir.listFiles()) {
					try (FileInputStream fileInputStream = new FileInputStream(file)) {
						iconsMap.put(file.getName().toLowerCase(), IOUtils.toByteArray(fileInputStream));
					} catch (Exception e) {
						commonServiceManager.getLogService().logError("Error in getting file icon :"+file.getName());
					}
					
				}
			}
			else {
				buttonIconDir.mkdirs();
				commonServiceManager.getLogService().logInfo("Creating directory for button icons :"+buttonIconDir.getPath());
			}
			buttonTypeMap.put("state1", iconsMap);
			buttonIconDir = new File(commonServiceManager.getCommonConfigService().getHomeDir()+File.separator+"systemicons"+File.separator+"controlui"+File.separator+"controluibuttons"+File.separator+"on");
			iconsMap=new HashMap<>();
			if (buttonIconDir.exists()) {
				for (File file : buttonIconDir.listFiles()) {
					try (FileInputStream fileInputStream = new FileInputStream(file)) {
						iconsMap.put(file.getName().toLowerCase(), IOUtils.toByteArray(fileInputStream));
					} catch (Exception e) {
						commonServiceManager.getLogService().logError("Error in getting file icon :"+file.getName());
					}
					
				}
			}
			else {
				buttonIconDir.mkdirs();
				commonServiceManager.getLogService().logInfo("Creating directory for button icons :"+buttonIconDir.getPath());
			}
			buttonTypeMap.put("state2", iconsMap);
		}
		catch (Exception e) {
			commonServiceManager.getLogService().logError("Error getting button icons", e);
		}
		return buttonTypeMap;
	}
	
	/**
	 * First copies the page's referenced presets into <page>/presets. It then zips each top-level
	 * file and each file in presets flat, with no folder path, into memory, deletes the presets
	 * folder, and writes isServiceEnabled back into the page JSON. If any preset is missing,
	 * nothing is copied, listFiles on the absent folder returns null, and the zip keeps only the
	 * entries written before the resulting exception.
	 */
	public Object exportPage(String page,boolean isServiceEnabled) { 
		copyPresetsToPageDir(page);
		
			File homeDir = new File (getControlUIDir() + File.separator + page);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ZipOutputStream zos = new ZipOutputStream(baos);

				try {
					File[] fileListInDir = homeDir.listFiles();
					
					for (File file : fileListInDir) {
						
						if (file.exists() && !file.isDirectory()) {
			            	commonServiceManager.getLogService().logInfo("Export : " + file.getName());
			            	ZipEntry ze = new ZipEntry(file.getName());
			            	zos.putNextEntry(ze);
			            	FileInputStream fstream = new FileInputStream(file.getAbsolutePath()); 
			    	        byte[] buffer = new byte[1024];
			    	        int len;
			    	        while ((len = fstream.read(buffer)) > 0) {
			    	           zos.write(buffer, 0, len);
			    	        }
			    	       fstream.close();
			            }
			            else {
			            	commonServiceManager.getLogService().logError("File not found "+ file.getName());
			            }
			            // Directories get no entry, but closeEntry is still called.
			            // ZipOutputStream ignores closeEntry when no entry is open.
			            zos.closeEntry();
						
					}
					File presetsDir = new File(homeDir.getAbsoluteFile() + File.separator + "presets");
					for (File presetFile : presetsDir.listFiles()) {
						
						if (presetFile.exists()) {
			            	commonServiceManager.getLogService().logInfo("Export : " + presetFile.getName());
			            	ZipEntry ze = new ZipEntry(presetFile.getName());
			            	zos.putNextEntry(ze);
			            	FileInputStream fstream = new FileInputStream(presetFile.getAbsolutePath()); 
			    	        byte[] buffer = new byte[1024];
			    	        int len;
			    	        while ((len = fstream.read(buffer)) > 0) {
			    	           zos.write(buffer, 0, len);
			    	        }
			    	       fstream.close();
			            }
			            else {
			            	commonServiceManager.getLogService().logError("File not found "+ presetFile.getName());
			            }
			            zos.closeEntry();
						
					}
					FileUtils.deleteDirectory(presetsDir);
					// The stream is closed here and again in finally. A second close on a
					// ZipOutputStream has no effect.
					zos.close();					
				} catch(Exception e) {
					commonServiceManager.getLogService().logError("Error while exporting control -ui page zip", e);
				} finally {
					try {
						zos.close();
					} catch (IOException e1) {
					}
				}
				makeControluiDisable(page,isServiceEnabled);
				return baos.toByteArray();
	}
	
	/**
	 * Copies presets on an all-or-nothing basis. Only when every referenced preset exists in
	 * data/presets are they all copied into <page>/presets. Otherwise nothing is copied and the
	 * localized "presetsMissing" text is returned, formatted with a JSON list of the missing
	 * names. It returns "" on success, when the page JSON is missing, and on errors.
	 */
	public String copyPresetsToPageDir(String page) {
		
		File file = new File(getControlUIDir() + File.separator + page + File.separator + page + ".json");
		Map<String, Object> dataMap = new HashMap<>();
		String fileData="";
		byte[] data = null;
		if (file.exists()) {
			try {
				data = Utils.readFile(file);
				fileData = new String(data, "UTF-8");
				dataMap = Utils.readJson(fileData, Map.class);
				Map<String, String> presets = getPresetsList(dataMap);
				List<String> missingPresets = new ArrayList<>();
				for (Entry<String, String> presetName : presets.entrySet()) {
					File preset = new File(getPresetsDir().getAbsoluteFile() + File.separator + presetName.getKey());
					if (!preset.exists()) {
						missingPresets.add(presetName.getKey());
					}
				}
				if (Utils.checkNullEmpty(missingPresets)) {
					for (Entry<String, String> preset : presets.entrySet()) {
						copyPresetFilesToPageDir(page, preset.getKey());
					}
				}
				else {
					return String.format(commonServiceManager.getCommonLanguageService().getString("presetsMissing"), Utils.writeJson(missingPresets));
				}
				
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error reading page "+page+".json",e);
			}
		}
			
		return "";
	}
	
	/**
	 * Uses the map as a set of preset names: config initialPreset and onLoadPreset, plus each
	 * element's state1 preset, state1 presetOnRelease and state2 preset. Example: initialPreset
	 * "Start", a button with state1 "Start" and state2 "Stop" gives {Start, Stop}. A missing
	 * "config" or "pages" key throws, which the caller catches.
	 */
	private Map<String,String> getPresetsList(Map<String,Object> dataMap){
		Map<String,String> presets  = new HashMap<>();
		Map<String, Object> config = (Map<String, Object>) dataMap.get("config");
		String initialPreset = Utils.getString(config.get("initialPreset"));
		String onLoadPreset = Utils.getString(config.get("onLoadPreset"));
		if (!Utils.checkNullEmpty(initialPreset)) {
			presets.put(initialPreset, initialPreset);
		}
		if (!Utils.checkNullEmpty(onLoadPreset)) {
			presets.put(onLoadPreset, onLoadPreset);
		}
		Map<String, Object> pages = (Map<String, Object>) dataMap.get("pages");
		for (Entry<String, Object> entry : pages.entrySet()) {
			Map<String ,Object> pageMap = (Map<String, Object>) entry.getValue();
			List<Map<String, Object>> list = (List<Map<String, Object>>) pageMap.get("list");
			for (Map<String, Object> elementMap : list) {
				if (elementMap.containsKey("state1")) {
					Map<String, Object> state1 = (Map<String, Object>) elementMap.get("state1");
					String preset1 = Utils.getString(state1.get("preset"));
					if (!Utils.checkNullEmpty(preset1)) {
						presets.put(preset1, preset1);
					}
					String presetOnRelease = Utils.getString(state1.get("presetOnRelease"));
					if (!Utils.checkNullEmpty(presetOnRelease)) {
						presets.put(presetOnRelease, presetOnRelease);
					}
				} if (elementMap.containsKey("state2")) {
					Map<String, Object> state2 = (Map<String, Object>) elementMap.get("state2");
					String preset2 = Utils.getString(state2.get("preset"));
					if (!Utils.checkNullEmpty(preset2)) {
						presets.put(preset2, preset2);
					}
				}
			}
		}
		return presets;
	}
	
	/**
	 * Copies data/presets/<name> into <page>/presets/<name>, creating the presets folder with
	 * mkdir, so the page folder must exist. A missing source is skipped silently, and the return
	 * text is the same whatever happens.
	 */
	public String copyPresetFilesToPageDir(String page, String presetName) {
		File destDir = new File(getControlUIDir()+File.separator+page+File.separator+"presets");
		if (!destDir.exists()) {
			destDir.mkdir();
		}
		File preset = new File(getPresetsDir().getAbsoluteFile() + File.separator + presetName);
		InputStream inputStream = null;
		OutputStream outputStream = null;

		try {
			if (preset.exists()) {
				outputStream = new FileOutputStream(destDir.getAbsolutePath() + File.separator + presetName);
				inputStream = new FileInputStream(preset.getAbsolutePath());
				IOUtils.copy(inputStream, outputStream);
				outputStream.flush();
				outputStream.close();
				
				inputStream.close();
			}
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error : Importing preset " + presetName + ", "+ e.getMessage());
		}
		return "File imported";
	}
	
	/**
	 * Writes serviceEnabled = isServiceEnabled into the page JSON and returns the value it held
	 * before. It returns false when the file is missing or unreadable. Running instances in
	 * serviceList are left as they are.
	 */
	public boolean makeControluiDisable(String pageName,boolean isServiceEnabled) {
		
		File file = new File(getControlUIDir() + File.separator + pageName + File.separator + pageName + ".json");
		RestControlUIObject uiObject = null;
		String fileData="";
		byte[] data = null;
		boolean isPreviousServiceEnabled = false;
		
		if (file.exists()){
			try {
				
				data = Utils.readFile(file);
				fileData = new String(data, "UTF-8");
				uiObject = Utils.readJson(fileData, RestControlUIObject.class);
				if(uiObject!=null) {
					isPreviousServiceEnabled = uiObject.getConfig().isServiceEnabled();
					uiObject.getConfig().setServiceEnabled(isServiceEnabled);
					PrintWriter writer = null;
					try {
						writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
						writer.println(Utils.writeJson(uiObject));
					} catch (Exception e) {
					    commonServiceManager.getLogService().logError("Could not write to group file",e);
							} finally {
								if (writer != null) {
											writer.close();
								    } 
							}
					
				}
					    
			} catch (Exception e) {
					commonServiceManager.getLogService().logError("Error reading page "+pageName+".json",e);
							}
		}
		return isPreviousServiceEnabled;
	}
	
	/**
	 * Expects the upload to be unpacked already into temp_<fileName>, for example by unZip. Preset
	 * files are moved out first. Of the remaining names, those without a dot are taken as preset
	 * files, and the last name containing ".json" gives the page name. If that page already
	 * exists, the object comes back with no error so the caller can choose overwritePage or
	 * renamePage. Otherwise the folder is renamed into place, registered and checked.
	 */
	public RestControlUiImportObject importFile(String fileName) { 
		RestControlUiImportObject importObject = new RestControlUiImportObject();
		importPagePresets(fileName);
		File folder = new File(getControlUIDir() + File.separator + "temp_" + fileName);		
		List<String> presetList = new ArrayList<>();
		if (folder.exists() && isInControlUIDir(folder)) {
			String pageName ="";
			for (File f : folder.listFiles()) {
				if(!f.getName().contains(".")) {
					presetList.add(f.getName());
				}
				if (f.getName().contains(".json")) {
					String fName = f.getName();
					pageName = fName.substring(0,fName.lastIndexOf(".json"));
				}
			}
			if (!Utils.checkNullEmpty(pageName)) {
				// For an existing page, nothing is moved. The temp folder stays for overwritePage,
				// renamePage or clearPageImport to process.
				if (configMap.containsKey(pageName)) {
					importObject.setFileName(fileName);
					importObject.setCurrent(pageName);
					importObject.setPresetList(presetList);
					return importObject;
				}
				else {
					RestControlUIObject uiObject = null;
					File file = new File(folder.getAbsolutePath() + File.separator + pageName + ".json");
					String fileData="";
					byte[] data = null;
					if (file.exists()) {
						try {
							
							data = Utils.readFile(file);
							fileData = new String(data, "UTF-8");
							uiObject = Utils.readJson(fileData, RestControlUIObject.class);
							
						} catch (Exception e) {
							commonServiceManager.getLogService().logError("Error reading page "+pageName+".json",e);
							importObject.setError("invalidFile");
							return importObject;
							}
					}
					if (uiObject != null) {
						if (uiObject.getConfig().getDimension() != null) {
							// The temp folder becomes the page folder, so its images and preset
							// files now sit under the page name. overwritePresets then copies the
							// presets into data/presets, and checkPresets saves and starts the UI
							// through savePageData.
							folder.renameTo(new File(folder.getParentFile() + File.separator + pageName));
							configMap.put(pageName, uiObject.getConfig().getDimension().getDisplay());
							writeConfigFile();
							overwritePresets(presetList, pageName, false);
							uiObject.setName(pageName);
							List<String> missingPresets = checkPresets(uiObject);
							importObject.setMissingPresets(missingPresets);
							importObject.setFileName(fileName);
							importObject.setCurrent(pageName);
							importObject.setPresetList(presetList);
							return importObject;
						}
					}
					
				}
			}
		}
		importObject.setError("true");
		return importObject;
	}
	
	/**
	 * Handles files named "preset-…". After the 7-character prefix is removed, names containing
	 * confirmation, error or success are result files: "preset-Startconfirmation" goes to
	 * qrresults/Start/confirmation. Other names go to data/presets unless a preset with that name
	 * already exists. Source files are deleted only after they are copied; skipped files stay in
	 * the folder.
	 */
	public void importPagePresets(String fileName) {
		File folder = new File(getControlUIDir() + File.separator + "temp_" + fileName);
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		Map<String, String> addedPresets = new HashMap<>();
		try {
			if (folder.exists() && isInControlUIDir(folder)) {
				for (File f : folder.listFiles()) {
					outputStream = null;
					String fName = f.getName();
					String presetName = null;
					if(fName.startsWith("preset-")) {		
						fName = fName.substring(7, fName.length());
						if (fName.contains("confirmation") || fName.contains("error") || fName.contains("success")) {
							if (fName.contains("confirmation")){
								presetName = fName.substring(0, fName.length() - 12);
								fName = "confirmation";
							}
							if (fName.contains("error")){
								presetName = fName.substring(0, fName.length() - 5);
								fName = "error";
							}
							if (fName.contains("success")){
								presetName = fName.substring(0, fName.length() - 7);
								fName = "success";
							}
							// A result file is written when its preset did not exist before, or
							// was added earlier in this loop. A result file for a preset that was
							// already installed is skipped.
							if (!isPresetAvailable(presetName) || !Utils.checkNullEmpty(addedPresets.get(presetName))) {
								File temp = new File(getPresetsQRResultsDir() + File.separator + presetName);
								if(!temp.exists()){
									temp.mkdir();
								}
									outputStream = new FileOutputStream(temp.getAbsolutePath() + File.separator + fName);
							}
						}
						else {
							if(!isPresetAvailable(fName)) {					
								outputStream = new FileOutputStream(getPresetsDir().getAbsolutePath() + File.separator + fName);
								addedPresets.put(fName, fName);
							}
						}
						if (outputStream != null) {
							inputStream = new FileInputStream(f.getAbsolutePath());
							IOUtils.copy(inputStream, outputStream);
							outputStream.flush();
							outputStream.close();
							inputStream.close();
							f.delete();
						}
						
					}
				}
			}
		}
		catch (Exception e) {
			commonServiceManager.getLogService().logError("Error : Importing presets for page " + fileName + ", "+ e.getMessage());
		}
	}
	
	
	/**
	 * A plain file-existence check in data/presets, so whether case matters depends on the file
	 * system.
	 */
	public Boolean isPresetAvailable(String presetName) { 
		return new File(getPresetsDir().getAbsolutePath() + File.separator + presetName).exists();
	}
	
	/**
	 * Replaces an existing UI with the imported one. delete removes the old folder, config entry
	 * and instance. The temp folder is then renamed into place and registered, presets are copied
	 * (existing ones are replaced only when isPresetOverwrite), and checkPresets saves and
	 * restarts. It returns JSON {"missingPresets":[…]} or an error object as JSON.
	 */
	public String overwritePage(RestControlUiImportObject importObj, boolean isPresetOverwrite) {
		String page = importObj.getCurrent();
		String fileName = importObj.getFileName();
		List<String> presetList = importObj.getPresetList();
			File folder = new File(getControlUIDir() + File.separator + "temp_" + fileName);
		
		RestControlUIObject uiObject = null;
		File file = new File(folder.getAbsolutePath() + File.separator + page + ".json");
		String fileData="";
		byte[] data = null;
		if (file.exists() && isInControlUIDir(folder) && isInControlUIDir(new File(getControlUIDir() + File.separator + page))) {
			try {
				
				data = Utils.readFile(file);
				fileData = new String(data, "UTF-8");
				uiObject = Utils.readJson(fileData, RestControlUIObject.class);
				
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error reading page "+page+".json", e);
				}
		}
		if (uiObject != null) {
			// A null dimension falls through to the "overwrite failed" result, leaving the temp
			// folder and the existing page untouched.
			if (uiObject.getConfig().getDimension() == null) {}
			else {
				delete(page);
				folder.renameTo(new File(folder.getParentFile() + File.separator + page));
				configMap.put(page, uiObject.getConfig().getDimension().getDisplay());
				writeConfigFile();
				overwritePresets(presetList, page, isPresetOverwrite);
				uiObject.setName(page);
				List<String> missingPresets = checkPresets(uiObject);
				Map<String, List<String>> map = new HashMap<>();
				map.put("missingPresets", missingPresets);
				commonServiceManager.getControlUIExecutionService().broadcastMessage();
				return Utils.writeJson(map); 
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("overwrite failed");
		
		return Utils.writeJson(errorObject);  
	}
	
	/**
	 * Imports under a new name that must not be configured yet. The JSON inside the temp folder is
	 * renamed to <newName>.json, then the folder to <newName>. The rest follows overwritePage,
	 * except that the old page is not deleted here.
	 */
	public String renamePage(RestControlUiImportObject importObj, boolean isPresetOverwrite) {
		
		String newPageName = importObj.getRenameTo();
		List<String> presetList = importObj.getPresetList();
		if (configMap.containsKey(newPageName)) {
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("pageAlreadyExists");
			return Utils.writeJson(errorObject);
		}
		
		
		
		String page = importObj.getCurrent();
		String fileName = importObj.getFileName();
		
		
		File folder = new File(getControlUIDir() + File.separator + "temp_" + fileName);
			
		RestControlUIObject uiObject = null;
		File file = new File(folder.getAbsolutePath() + File.separator + page + ".json");
		String fileData="";
		byte[] data = null;
		if (file.exists() && isInControlUIDir(folder) && isInControlUIDir(new File(getControlUIDir() + File.separator + newPageName))) {
			try {
				
				data = Utils.readFile(file);
				fileData = new String(data, "UTF-8");
				uiObject = Utils.readJson(fileData, RestControlUIObject.class);
				
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error reading page "+page+".json", e);
				}
			// The rename is attempted whenever the file existed, even if parsing failed. In that
			// case uiObject is null and the method reports "rename failed".
			file.renameTo(new File(file.getParentFile() + File.separator + newPageName+".json"));
			
		}
		if (uiObject != null) {
			if (uiObject.getConfig().getDimension() == null) {}
			else {
				
				folder.renameTo(new File(folder.getParentFile() + File.separator + newPageName));
				configMap.put(newPageName, uiObject.getConfig().getDimension().getDisplay());
				writeConfigFile();
				overwritePresets(presetList, newPageName, isPresetOverwrite);
				uiObject.setName(newPageName);
				List<String> missingPresets = checkPresets(uiObject);
				Map<String, List<String>> map = new HashMap<>();
				map.put("missingPresets", missingPresets);
				return Utils.writeJson(map); 
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("rename failed");
		
		return Utils.writeJson(errorObject);
	}
	
	/**
	 * For each imported preset file in the UI folder, the destination name reuses an installed
	 * preset's casing when one matches case-insensitively: imported "start" with an installed
	 * "Start" writes to presets/Start. An existing destination is replaced only when
	 * isPresetOverwrite. Files left uncopied are later deleted by clearImages when checkPresets
	 * saves the page.
	 */
	private void overwritePresets(List<String> presetList, String uiDir, boolean isPresetOverwrite) {
		for (String name : presetList) { 
			String existingPresetName = null;
		    String controlUIDir = getControlUIDir();  
			List<String> existingPresetNames = commonServiceManager.getCommonPresetsService().getPresetNames();
			for (String presetName : existingPresetNames) {
				if (Utils.checkEqualsIgnoreNullAndCase(presetName, name)) {
					existingPresetName = presetName;
				}
			}
			File file = new File(controlUIDir + File.separator + uiDir + File.separator + name);
			
			if (file.exists()) {
					String sourceDir = controlUIDir + File.separator + uiDir + File.separator + name;
					String destinationDir = getPresetsDir() + File.separator +  (!Utils.checkNullEmpty(existingPresetName) ? existingPresetName : name);
					File destinationFile = new File(destinationDir);
					if (destinationFile.exists()) {
						if (isPresetOverwrite) {
							copyPreset(sourceDir, destinationDir);
						}
					}
					else {
						copyPreset(sourceDir, destinationDir);
					}
					
			}
		}
	}
	
	/**
	 * Both parameters are file paths. The source file is deleted after a successful copy, so each
	 * preset file moves out of the UI folder only once.
	 */
	private void copyPreset(String sourceDir, String destinationDir) {
		
		try {
			InputStream inputStream = new FileInputStream(sourceDir);
			OutputStream outputStream = new FileOutputStream(destinationDir);
			
	   		IOUtils.copy(inputStream, outputStream);
		    outputStream.flush();
		    outputStream.close();
		    inputStream.close();
		    
		    File sourceFile = new File(sourceDir);
		    sourceFile.delete();
		    
		}
		catch (IOException ex) {
			commonServiceManager.getLogService().logError("Error : "+ ex.getMessage());
		}
	}
	
	/**
	 * Linear case-insensitive search. A null element in the list throws NullPointerException when
	 * reached.
	 */
	public boolean containsIgnoreCase(List<String> list, String value) {
	    Iterator<String> iterator = list.iterator();
	    while (iterator.hasNext()) {
	        if (iterator.next().equalsIgnoreCase(value)) {
	            return true;
	        }
	    }
		return false;
	}
	
	/**
	 * Matches every referenced preset case-insensitively against the installed names and rewrites
	 * it to the installed casing. Unknown presets are set to "" and added to the result, once for
	 * each place they appear. Analytics button types other than none and custom that are not yet
	 * known are saved after each page, using the list gathered so far. The method ends by saving
	 * the UI, which writes it, deletes unreferenced files and starts it.
	 */
	private List<String> checkPresets(RestControlUIObject uiObject) {
		List<String> missingPresets = new ArrayList<>();
		List<String> presets = commonServiceManager.getControlUIExecutionService().getPresetNames();
		List<String> existingAnalyticsButtonTypes = commonServiceManager.getCommonDirectorDataService().getAllAnalyticsButtonTypes();
		List<String> newAnalyticsButtonTypes = new ArrayList<>();
		String preset = uiObject.getConfig().getInitialPreset();
		if (!Utils.checkNullEmpty(preset)) {
			boolean presetExists = false;
			for (String p : presets) {
				if (Utils.checkEqualsIgnoreNullAndCase(p, preset)) {
					uiObject.getConfig().setInitialPreset(p);
					presetExists = true;
					break;
				}
			}
			if (!presetExists) {
				uiObject.getConfig().setInitialPreset("");
				missingPresets.add(preset);
			}
		}
		preset = uiObject.getConfig().getOnLoadPreset();
		if (!Utils.checkNullEmpty(preset)) {
			boolean presetExists = false;
			for (String p : presets) {
				if (Utils.checkEqualsIgnoreNullAndCase(p, preset)) {
					uiObject.getConfig().setOnLoadPreset(p);
					presetExists = true;
					break;
				}
			}
			if (!presetExists) {
				uiObject.getConfig().setOnLoadPreset("");
				missingPresets.add(preset);
			}
		}
		Map<String, RestControlUIPage> pages = uiObject.getPages();
		
		for (Entry<String, RestControlUIPage> entry : pages.entrySet()) {
			RestControlUIPage uiPage = entry.getValue();
			List<RestControlUIElement> list = uiPage.getList();
			for (RestControlUIElement element : list) {
				if (element.getType() == ControlUIElementType.BUTTON) {
					String analyticsButtonType = element.getAnalyticsButtonType();
					if (!Utils.checkNullEmpty(analyticsButtonType)) {
						if (!Utils.containsIgnoreCase((Arrays.asList("none", "custom")), analyticsButtonType)) {
							if (!Utils.containsIgnoreCase(existingAnalyticsButtonTypes, analyticsButtonType)) {

								if (!Utils.containsIgnoreCase(newAnalyticsButtonTypes, analyticsButtonType)) {
									newAnalyticsButtonTypes.add(analyticsButtonType);
								}
							}
						}
					}
				}
				// Example with installed [Start, Stop]: state1 "start" becomes "Start", while
				// state2 "Halt" becomes "" and "Halt" is added to missingPresets.
				if (!Utils.checkNullEmpty(element.getState1().getPreset())) {
					preset = element.getState1().getPreset();
					boolean presetExists = false;
					for (String p : presets) {
						if (Utils.checkEqualsIgnoreNullAndCase(p, preset)) {
							element.getState1().setPreset(p);
							presetExists = true;
							break;
						}
					}
					if (!presetExists) {
						element.getState1().setPreset("");
						missingPresets.add(preset);
					}
				}
				if (!Utils.checkNullEmpty(element.getState1().getPresetOnRelease())) {
					preset = element.getState1().getPresetOnRelease();
					boolean presetExists = false;
					for (String p : presets) {
						if (Utils.checkEqualsIgnoreNullAndCase(p, preset)) {
							element.getState1().setPresetOnRelease(p);
							presetExists = true;
							break;
						}
					}
					if (!presetExists) {
						element.getState1().setPresetOnRelease("");
						missingPresets.add(preset);
					}
				}
				if (!Utils.checkNullEmpty(element.getState2().getPreset())) {
					preset = element.getState2().getPreset();
					boolean presetExists = false;
					for (String p : presets) {
						if (Utils.checkEqualsIgnoreNullAndCase(p, preset)) {
							element.getState2().setPreset(p);
							presetExists = true;
							break;
						}
					}
					if (!presetExists) {
						element.getState2().setPreset("");
						missingPresets.add(preset);
					}
				}
			}
			commonServiceManager.getCommonDirectorDataService().saveMultipleAnalyticsButtonTypes(newAnalyticsButtonTypes);
		}
		savePageData(uiObject.getName(), uiObject);
		return missingPresets;
	}
	
	/**
	 * After a successful import the temp folder has been renamed, so this only removes folders
	 * left by a cancelled or failed import.
	 */
	public void clearPageImport(RestControlUiImportObject importObj) {
		String fileName = importObj.getFileName();
		File folder = new File(getControlUIDir() + File.separator + "temp_" + fileName);
		if (folder.exists() && isInControlUIDir(folder)) {
			try {
				FileUtils.deleteDirectory(folder);
			} catch (IOException e) {
				commonServiceManager.getLogService().logError("Error deleting folder"+folder.getAbsolutePath(),e);
			}
		}
	}
	
	
	/**
	 * Method To Check Whether Pin Is Correct Or Not..And Count Of Allowed Devices 
	 * @param pin
	 * @param ipAddress
	 * @param controlUIName
	 */
	public Object validatePin(String pin, String ipAddress, String controlUIName) {
		// Compares the pin exactly with the stored config from disk. On a match, the IP is added
		// to the running instance's ipList and "count" is raised, unless the limit is reached; a
		// null or 0 limit means no limit. Example: limit 2 with count 2 returns a
		// "userLimitExceeded" JSON string, while an already listed IP returns true without
		// counting. Returns false for an empty or wrong pin.
		if(!Utils.checkNullEmpty(pin)) {
			RestControlUIObjectConfig config = getPageObject(controlUIName).getConfig();
			if(config.getPin() != null && pin.equals(config.getPin())) {
				
				Integer maxAllowedCount =null;
				
				if(config.getAllowedDevices() != null ){
					maxAllowedCount = config.getAllowedDevices();
				}
				commonServiceManager.getLogService().logInfo("Count : " + maxAllowedCount);
				ControlUIUserInterfaceService uiService = serviceList.get(controlUIName);
				Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
				Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
				if (!ipList.containsKey(ipAddress)) {
					
					int count = (int) deviceMap.get("count");
					
					if (!Utils.checkNullEmpty(maxAllowedCount) && maxAllowedCount != 0) {
						if (count >= maxAllowedCount) {
							ErrorObject errorObject = new ErrorObject();
							errorObject.setErrorMessage("userLimitExceeded");
							
							return Utils.writeJson(errorObject);
						}
					}

					commonServiceManager.getLogService().logInfo("IP address added in list : " + ipAddress);
					count++;
					commonServiceManager.getLogService().logInfo("device count : "+ count);
					deviceMap.put("count", count);
					ipList.put(ipAddress, new Date());
					deviceMap.put("ipList", ipList);
					uiService.setLastUpdated(System.currentTimeMillis());
					uiService.setAllowedDevicesDetails(deviceMap);
				}
				else {
					commonServiceManager.getLogService().logInfo("IP address already present in list : "+ ipAddress);
				}
				
				commonServiceManager.getLogService().logInfo("isSchedulerStarted : " + isSchedulerStarted);

				if (!isSchedulerStarted) {
					startScheduler();
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This method will register new ip address and time.
	 * 
	 * @param controlUIName
	 * @param ipAddress
	 */
	public Boolean validateControlui(String controlUIName, String ipAddress) {
		// Applies only to UIs with a positive device limit and no pin; for all others it returns
		// false. Missing "count" and "ipList" keys are recreated and the scheduler is started
		// before the limit check. Example: limit 3 with count 1 adds a new IP, sets count to 2 and
		// returns true. An IP that is already listed also returns false.
		commonServiceManager.getLogService().logInfo("validateControlui : " + controlUIName);
		RestControlUIObjectConfig config = getPageObject(controlUIName).getConfig();
		 if (config.getAllowedDevices() != null && config.getAllowedDevices() > 0 && Utils.checkNullEmpty(config.getPin())) {

			Integer maxAllowedCount = null;

			if (!Utils.checkNullEmpty(config.getAllowedDevices()) && config.getAllowedDevices() > 0) {
				maxAllowedCount = config.getAllowedDevices();
			}
			commonServiceManager.getLogService().logInfo("Count : " + maxAllowedCount);
			ControlUIUserInterfaceService uiService = serviceList.get(controlUIName);
			Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();

			if (!deviceMap.containsKey("count")) {
				deviceMap.put("count", 0);
			}

			if (!deviceMap.containsKey("ipList")) {
				deviceMap.put("ipList", new HashMap<String, String>());
			}

			Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");

			if (!isSchedulerStarted) {
				startScheduler();
			}

			if (!ipList.containsKey(ipAddress)) {
				int count = (int) deviceMap.get("count");
				if (!Utils.checkNullEmpty(maxAllowedCount) && count >= maxAllowedCount) {
					commonServiceManager.getLogService().logInfo("userLimitExceeded");
					return false;
				}

				commonServiceManager.getLogService().logInfo("IP address added in list : " + ipAddress);
				count++;
				commonServiceManager.getLogService().logInfo("device count : "+ count);
				deviceMap.put("count", count);
				ipList.put(ipAddress, new Date());
				deviceMap.put("ipList", ipList);
				uiService.setAllowedDevicesDetails(deviceMap);

				return true;
			} else {
				commonServiceManager.getLogService().logInfo("IP address already present in list : "+ ipAddress);
			}
		}
		return false;
	}
	
	/**
	 * Removes one IP from the running instance's ipList and lowers "count". Returns true only when
	 * the IP was listed; an unknown UI or any other error is logged and returns false.
	 */
	public Boolean timeout(String ipAddress, String controlUIName) {
		try {
			ControlUIUserInterfaceService uiService = serviceList.get(controlUIName);
			Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
			Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
			if (ipList.containsKey(ipAddress)) {
				commonServiceManager.getLogService().logInfo("IP Address Present in list : " + ipAddress);
				int count = (int) deviceMap.get("count");
				commonServiceManager.getLogService().logInfo("Count : " + count);
				count--;
				deviceMap.put("count", count);
				ipList.remove(ipAddress);
				deviceMap.put("ipList", ipList);
				uiService.setLastUpdated(System.currentTimeMillis());
				uiService.setAllowedDevicesDetails(deviceMap);
				commonServiceManager.getLogService().logInfo("Count last : " + count);
				return true;
			} else {
				commonServiceManager.getLogService().logInfo("IP Address not present in list : " + ipAddress);
			}

		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error in timeout : "+ e.getMessage());
		}
		return false;
	}

	
	/**
	 * Runs on the scheduler thread. For each running UI with a positive validDurationTime, it
	 * removes IPs whose last-activity Date is at least timeout × ONE_MIN_TIME_OFFSET old, lowers
	 * "count", and broadcasts once per removed IP. Clicks refresh the Date, so this measures idle
	 * time since the last activity, not time since login.
	 */
	@SuppressWarnings("unchecked")
	private void checkAndTimeoutControlui() {

		commonServiceManager.getLogService().logInfo("Checking for time out");

		// All exceptions are caught here because a ScheduledExecutorService cancels later runs of
		// a periodic task once a run throws.
		try {
			
			for (String controlUIName : serviceList.keySet()) {
				commonServiceManager.getLogService().logInfo("UI Name : " + controlUIName);

				RestControlUIObjectConfig config = serviceList.get(controlUIName).getObject().getConfig();
				ControlUIUserInterfaceService uiService = serviceList.get(controlUIName);
				
				Map<String, Object> deviceMap = uiService.getAllowedDevicesDetails();
				Map<String, Date> ipList = (Map<String, Date>) deviceMap.get("ipList");
				
				 // iterate over a copy, expired entries are removed from ipList inside the loop
				 for (Entry<String, Date> ipEntry : new ArrayList<>(ipList.entrySet())) {
	                	
	                	String ipAddress = ipEntry.getKey();
	                	
	                    Date serviceStartTime = ipEntry.getValue();

	    				commonServiceManager.getLogService().logInfo("serviceStartTime : "+serviceStartTime);

	                    Integer timeout = config.getValidDurationTime();

	    				commonServiceManager.getLogService().logInfo("validDurationTime : "+timeout);

	                    if (timeout != null && timeout > 0) {
	                        long diff = new Date().getTime() - serviceStartTime.getTime();
	                        
	        				commonServiceManager.getLogService().logInfo("diff : "+diff);
	        				commonServiceManager.getLogService().logInfo("IP is present : "+ ipList.containsKey(ipAddress));

	                        // Example: with timeout 5, an IP is removed on the first run after 5 ×
	                        // ONE_MIN_TIME_OFFSET milliseconds without activity. Because the task
	                        // runs once per minute, removal can come up to one period after that
	                        // point.
	                        if (diff >= (timeout * Constants.ONE_MIN_TIME_OFFSET)) {
	                        	if (ipList.containsKey(ipAddress)) {
	                    			commonServiceManager.getLogService().logInfo("IP Address Present in list : " + ipAddress);

	                    			int count = (int) deviceMap.get("count");
	                    			commonServiceManager.getLogService().logInfo("Count : " + count);

	                    			count--;
	                    			deviceMap.put("count", count);
	                    			ipList.remove(ipAddress);
	                    			deviceMap.put("ipList", ipList);
	                    			uiService.setAllowedDevicesDetails(deviceMap);
	                    			uiService.setLastUpdated(System.currentTimeMillis());
	                    			commonServiceManager.getLogService().logInfo("Count last : " + count);                    			
	                    			commonServiceManager.getControlUIExecutionService().broadcastMessage();
	                    		} else {
	                    			commonServiceManager.getLogService().logInfo("IP Address not present in list : " + ipAddress);
	                    		}
	                        }

	                    }
	                    
	                }
				
			}
			
		} catch (Exception e) {
            
            e.printStackTrace();
            
            commonServiceManager.getLogService().logError(e.getMessage());
        }
	}

	/**
	 * method to start the scheduler which periodically checks the session timeout
	 */
	private void startScheduler() {

		commonServiceManager.getLogService().logInfo("startScheduler -");

		// Runs on a single thread with initial delay 0 and a period of one minute, and is never
		// shut down. Each call creates a new executor, so the static flag is the only thing that
		// prevents repeated schedules.
		ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		isSchedulerStarted = true;

		scheduler.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {

				checkAndTimeoutControlui();
			}
		}, 0, 1, TimeUnit.MINUTES);
	}

	/**
	 * Looks the image up inside the UI's own folder, the same place savePageData keeps the files
	 * that clearImages retains.
	 */
	public byte[] getImage(String objectName, String imageName) {
		
		return Utils.getImage(new File(getControlUIDir() + File.separator + objectName +File.separator), imageName);
	}

	
	/**
	 * Registers the name with its layout and creates an empty folder. No JSON exists until the
	 * first save, so getPage meanwhile returns an unedited object with dimensions parsed from the
	 * layout.
	 */
	public Object createObject(RestControlUiCreateRequest createRequest) { 
		
		String name = createRequest.getName();
		
		if (configMap.containsKey(name)) {
			ErrorObject err = new ErrorObject();
			err.setErrorMessage("nameAlreadyExists");
			return err;
		}
		File file = new File(getControlUIDir() + File.separator + name);
		if (!isInControlUIDir(file)) {
			return false;
		}
		if (!file.exists()) {
			file.mkdir();
		}
		configMap.put(name, createRequest.getLayout());
		writeConfigFile();
		return true;
	}

	public String generateControlUIUrl(String ip, String page) throws UnsupportedEncodingException {
		if (!ip.contains("https://") && !ip.contains("http://")) {
			ip = "http://"+ip;
		}
		return ip + "/controlui/#/" + URLEncoder.encode(page, "UTF-8").replace("+", "%20");
	}

	/**
	 * The id is the current time in milliseconds. The page folder is copied to preview_<id>
	 * without its JSON, the editor's map is written as the JSON, and the preview is started with
	 * preview=true so it runs even when its config is disabled. The returned id is what
	 * startPreview, getState and stopPreview expect.
	 */
	public Object createPreview(String pageName, Map map) { 
		String id = Utils.getString(System.currentTimeMillis());
		String tempName = "preview_"+id;
		duplicatePageConfiguration(pageName, tempName, true);
		savePreviewData(id, map);
		startService(tempName, getPageObject(tempName), true);
		return id;
	}
	
	/**
	 * Extracts each entry under destDirectory, creating parent folders as needed. Errors during
	 * extraction are logged and the archive is closed in finally, while an IOException from
	 * opening the archive reaches the caller.
	 */
	public void unZip(String zipFilePath, String destDirectory) throws IOException {
		commonServiceManager.getLogService().logInfo("Unzipping file "+zipFilePath+" to "+destDirectory);
		ZipFile zip = new ZipFile(zipFilePath);
		try {
			Enumeration<ZipArchiveEntry> entries = zip.getEntries();
		    while (entries.hasMoreElements()) {
		        ZipArchiveEntry entry = entries.nextElement();
		        File entryDestination = new File(destDirectory,  entry.getName());
		        // skip entries that would be written outside the target directory
		        if (!entryDestination.getCanonicalPath().startsWith(new File(destDirectory).getCanonicalPath() + File.separator)) {
		        	commonServiceManager.getLogService().logError("Skipping zip entry outside target directory: " + entry.getName());
		        	continue;
		        }
		        if (!entry.isDirectory()) {
		        	entryDestination.getParentFile().mkdirs();
		        	try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(entryDestination)) {
			        	IOUtils.copy(in, out);
			        }
			        
		        }
		        else {
		        	entryDestination.mkdirs();
		        }
		        
		    }
		} catch (Exception e) {
			commonServiceManager.getLogService().logError(e.getMessage());
			commonServiceManager.getLogService().logError("Error while unzip file ", e);
		}
		finally {
			zip.close();
		}

	}
	
	/**
	 * Filters the disk list by each UI's stored button mode: QR_CODE_RESULT when isOnlyQrCodeUI,
	 * STANDARD otherwise. UIs with a null button mode appear in neither list. The result is an
	 * unsorted HashMap.
	 */
	public Map<String, String> getControlUIPagelist(boolean isOnlyQrCodeUI){
		Map<String ,String> allControlui = getControlUIPagelist();
		Map<String ,String> finalList = new HashMap<>();
		for(Entry<String,String> entry : allControlui.entrySet()) {
			String  controluiName =entry.getKey();
			RestControlUIObject page = getPageObject(controluiName);
			if(page.getConfig().getButtonMode()!=null) {
				ControlUIButtonMode buttonMode = page.getConfig().getButtonMode();
				if((isOnlyQrCodeUI && buttonMode.equals(ControlUIButtonMode.QR_CODE_RESULT)) || 
						(!isOnlyQrCodeUI && buttonMode.equals(ControlUIButtonMode.STANDARD))) {
					finalList.put(entry.getKey(),entry.getValue());
				}
			}
		}
		return finalList;
	}
	
	/**
	 * Only builds the path without creating the folder, unlike getPresetsQRResultsDir below, which
	 * creates its folder with mkdirs.
	 */
	public File getPresetsDir() {
		String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
		return new File(homeDir + File.separator + "data"+File.separator+"presets");
	}
	
	public String getPresetsQRResultsDir() {
		
		String homeDir = commonServiceManager.getCommonConfigService().getHomeDir();
		String presetQRDirStr = homeDir + File.separator + "data"+File.separator +"qrresults";
		File presetQRDir = new File(presetQRDirStr);
		if (!presetQRDir.exists()) {
			presetQRDir.mkdirs();
		}
		return presetQRDirStr;
	}
	
	public String generatePresetUrl(String remoteIp, String preset) throws UnsupportedEncodingException {
		return commonServiceManager.getCommonPresetsService().generatePresetUrl(remoteIp, preset);
		
	}
	
	/**
	 * Finds the first button whose name matches case-insensitively on any page except the pin
	 * page, following the pages map's iteration order. It turns the name into an id through
	 * nameIdMap and clicks it with enableButton=false. No IP session check is made. An "error"
	 * from the click is returned as text, otherwise {"success":true}.
	 */
	public Map<String ,Object> pressButton(String controlUIName, String buttonName,String ipAddress){
		Map<String ,Object> response = new HashMap<>();
		
		String matchingControlUIName = getMatchingUiName(controlUIName);
		commonServiceManager.getLogService().logInfo("Matching UI name : "+matchingControlUIName);
		if(matchingControlUIName != null) {
			ControlUIUserInterfaceService service = serviceList.get(matchingControlUIName);
			if (Utils.checkNullEmpty(service)) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("service disabled");
				response.put("error", errorObject);
				return response;
			}
			RestControlUIObject uiObject = serviceList.get(matchingControlUIName).getObject();
			Map<String, RestControlUIPage> pageMap = uiObject.getPages();
			boolean elementFound = false; 
			for(String key : pageMap.keySet()) {
				if(!Utils.checkEqualsIgnoreNullAndCase(key, "controlui.pinPage")) {
					RestControlUIPage uiPage= pageMap.get(key);
					List<RestControlUIElement> list =uiPage.getList();
					 for(RestControlUIElement element: list) {
						if(element.getType().equals(ControlUIElementType.BUTTON)){
							if (Utils.checkEqualsIgnoreNullAndCase(element.getName(), buttonName)) {
								elementFound = true;
								String buttonId = service.getPageMap().get(key).getNameIdMap().get(element.getName());
								Map<String, Object> result = service.clickButton(controlUIName, buttonId,false, ipAddress, true);
								if (result.containsKey("error")) {
									ErrorObject errorObject = new ErrorObject();
									errorObject.setErrorMessage(result.get("error").toString());
									response.put("error", errorObject);
									return response;
								}
								
								response.put("success", true);
								return response;
							}
						}
					}
				}
				
			}
			if (!elementFound) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("button '"+buttonName+"' not found");
				response.put("error", errorObject);
				return response;
			}
		}
		
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("ui '"+controlUIName+"' not found");
		response.put("error", errorObject);
		return response;
	}
	
	/**
	 * Returns every element, of any type, on the running UI's non-pin pages whose group matches
	 * groupName case-insensitively. It returns an empty list when the UI is unknown or not
	 * running.
	 */
	public List<RestControlUIElement> getButtonListByGroup(String controlUIName, String groupName) {
		List<RestControlUIElement> buttonList = new ArrayList<>();
		String matchingControlUIName = getMatchingUiName(controlUIName);
		if (matchingControlUIName != null) {
			ControlUIUserInterfaceService service = serviceList.get(matchingControlUIName);
			if (!Utils.checkNullEmpty(service)) {
				RestControlUIObject uiObject = serviceList.get(matchingControlUIName).getObject();
				Map<String, RestControlUIPage> pageMap = uiObject.getPages();
				for (String key : pageMap.keySet()) {
					if (!Utils.checkEqualsIgnoreNullAndCase(key, "controlui.pinPage")) {
						RestControlUIPage uiPage = pageMap.get(key);
						List<RestControlUIElement> list = uiPage.getList();

						buttonList.addAll(list.stream()
								.filter(element -> Utils.checkEqualsIgnoreNullAndCase(element.getGroup(), groupName))
								.collect(Collectors.toList()));

					}
				}
			}
		}
		return buttonList;
	}
	
	/**
	 * Scripted get or set on a named element of the running instance. Any type other than "get" is
	 * handled as a set. The element type and name must match; the name is matched
	 * case-insensitively and replaced by the stored casing. Set calls change only the running
	 * object and are not written to JSON, so any restart (save, enable, logout) restores the
	 * stored values.
	 */
	public Map<String ,Object> changeControlUIState(String controlUIName, String type, ControlUIElementType elementType, String elementName, String function, String value, String state){
		Map<String ,Object> response = new HashMap<>();
		
		String matchingControlUIName = getMatchingUiName(controlUIName);
		commonServiceManager.getLogService().logInfo("Matching UI name : "+matchingControlUIName);

		if(matchingControlUIName != null) {
			ControlUIUserInterfaceService service = serviceList.get(matchingControlUIName);
			
			if (Utils.checkNullEmpty(service)) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("service disabled");
				response.put("error", errorObject);
				return response;
			}
			
			RestControlUIObject uiObject = serviceList.get(matchingControlUIName).getObject();
			Map<String, RestControlUIPage> pageMap = uiObject.getPages();
			
			boolean elementFound = false; 
			for(String key : pageMap.keySet()) {
				if(!Utils.checkEqualsIgnoreNullAndCase(key, "controlui.pinPage")) {
					RestControlUIPage uiPage= pageMap.get(key);
					List<RestControlUIElement> list =uiPage.getList();
					
					for(RestControlUIElement element: list) {
						if(element.getType().equals(elementType)){
							if (Utils.checkEqualsIgnoreNullAndCase(element.getName(), elementName)) {
								elementName = element.getName();
								elementFound = true;
								boolean success = false;
								if (Utils.checkEqualsIgnoreNullAndCase(type, "get")) {
									// A label's "state" always reads as false. A button's "state"
									// comes from its initial state by name, and its "position"
									// from its current up or down state.
									if (function.toLowerCase().equals("state") && elementType.equals(ControlUIElementType.LABEL)) {
										response.put("success", true);
										response.put("result", false);
										return response;
									}else if(function.toLowerCase().equals("state") && elementType.equals(ControlUIElementType.BUTTON)) {
										ControlUIUserInterfaceService uiService = serviceList.get(matchingControlUIName);
										response = uiService.getButtonInitialStateByName(elementName);
										return response;
									}else if(function.toLowerCase().equals("position") && elementType.equals(ControlUIElementType.BUTTON)) {
										//return position of button.(up or down)
										ControlUIUserInterfaceService uiService = serviceList.get(matchingControlUIName);
										response = uiService.getButtonState(elementName);
										return response;
									}else if (function.toLowerCase().equals("value")) {
										response.put("result", element.getValue());
										response.put("success", true);
										return response;
									}
									else {
										ErrorObject errorObject = new ErrorObject();
										errorObject.setErrorMessage("invalid function '"+function+"'");
										response.put("error", errorObject);
										return response;
									}
								}
								else {
									// Integer.parseInt throws NumberFormatException for
									// non-numeric text, and that exception reaches the caller.
									// Example: with min 0 and max 100, "150" is rejected and "40"
									// is stored.
									if(function.toLowerCase().equals("value") && !Utils.checkNullEmpty(value)) {
										int intValue = Integer.parseInt(value);
										if ( intValue < element.getMinValue() || intValue > element.getMaxValue()) {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("Slider value should be in range of min to max value");
											response.put("error", errorObject);
											return response;
										}
										element.setValue(Utils.getInt(value));
										success = true;
									}
									else if(elementType.equals(ControlUIElementType.LABEL) && (function.equalsIgnoreCase("color") || function.equalsIgnoreCase("colour"))) {
										if (!Utils.isHexData(value)) {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("invalid HEX value '"+value+"'");
											response.put("error", errorObject);
											return response;
										}
										// "ff0000" becomes "#ff0000". Whether an input that
										// already has "#" is accepted depends on Utils.isHexData.
										if (!value.startsWith("#")) {
											value = "#" + value;
										}
										element.getState1().setColor(value);
										success = true;
									}
									else if(function.equalsIgnoreCase("visibility") && (elementType.equals(ControlUIElementType.LABEL) || elementType.equals(ControlUIElementType.IMAGE))) {
										if (Utils.checkNullEmpty(value) || (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false"))) {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("invalid value '"+value+"'");
											response.put("error", errorObject);
											return response;
										}
										element.setVisibility(Utils.getBoolean(value));
										success = true;
									}
									else if(elementType.equals(ControlUIElementType.LABEL) && function.equalsIgnoreCase("text")) {
										element.getState1().setText(value != null ? value : "");
										success = true;
									}
									else if(elementType.equals(ControlUIElementType.BUTTON) && function.toLowerCase().equals("text")) {
										// "both" sets the text of both states, and "state1" or
										// "state2" sets only one. With any other value the call
										// still reports success but nothing changes.
										if (state.equalsIgnoreCase("state1") || state.equalsIgnoreCase("both")) {
											element.getState1().setText(value != null ? value : "");
										}
										if (state.equalsIgnoreCase("state2") || state.equalsIgnoreCase("both")) {
											element.getState2().setText(value != null ? value : "");
										}
										success = true;
									}
									else if(function.toLowerCase().equals("state") && elementType.equals(ControlUIElementType.BUTTON)) {
										if (!value.equalsIgnoreCase("enabled") && !value.equalsIgnoreCase("disabled")) {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("invalid value '"+value+"'");
											response.put("error", errorObject);
											return response;
										}
										ControlUIUserInterfaceService uiService = serviceList.get(matchingControlUIName);
										uiService.disableButtonByName(key,elementName,value.equalsIgnoreCase("disabled"));
										success = true;
									}else if(function.toLowerCase().equals("position") && elementType.equals(ControlUIElementType.BUTTON)) {
										//value is up or down; momentary, QR code and repeat buttons have no position
										if (element.getFunctionalType().equals(ButtonFunctionalType.MOMENTARY)||element.getFunctionalType().equals(ButtonFunctionalType.QR_CODE)||element.getFunctionalType().equals(ButtonFunctionalType.REPEAT)) {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("invalid button type");
											response.put("error", errorObject);
											return response;
										}
										if (!value.toLowerCase().equals("up")  && !value.toLowerCase().equals("down")) {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("invalid value '"+value+"'");
											response.put("error", errorObject);
											return response;
										}
										response = service.setButtonState(elementName,value.toLowerCase().equals("up"));
										if (response.containsKey("error")) {
											return response; 
										}
										success = true;
									}
									else {
										ErrorObject errorObject = new ErrorObject();
										errorObject.setErrorMessage("Function '"+function+"' not matched");
										response.put("error", errorObject);
										return response;
									}
									
								}
								// Reached only by set branches that did not return early. The loop
								// keeps going after this, so several elements sharing the same
								// name are each changed and each broadcast.
								if (Utils.checkEqualsIgnoreNullAndCase(type, "set") && success) {
									response.put("success", true);
									commonServiceManager.getLogService().logDebug("Control UI set command- before broadcast");
									commonServiceManager.getControlUIExecutionService().broadcastMessage();
								}
							}
						}
					}
				}
				
			}
			
			// When the element is found, this returns the response built by the matching branch.
			if (!elementFound) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage(elementType.toString().toLowerCase()+" '"+elementName+"' not found");
				response.put("error", errorObject);
				return response;
			}
			return response;
			
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("ui '"+controlUIName+"' not found");
		response.put("error", errorObject);
		return response;
	}

	/**
	 * Matches against names read from controlUIConfig.json on every call, so "LOBBY" resolves to
	 * "lobby". Returns the first match, or null when no name matches.
	 */
	private String getMatchingUiName(String controlUIName) {
		for (String uiName : getControlUIPagelist().keySet()) {
			if (Utils.checkEqualsIgnoreNullAndCase(controlUIName, uiName)) {
				return uiName;
			}
		}
		return null;
	}
	
	
	/**
	 * Supports only "visibility", with the value true or false in any case, on IMAGE elements of a
	 * running UI whose stored state is enabled. The change is made only in memory and broadcast. A
	 * UI that is running but disabled on disk falls through to the "not found" result.
	 */
	public Map<String ,Object> changeImageProperties(String controlUIName, String imgName, String function, String value){
		Map<String ,Object> response = new HashMap<>();
		String matchingControlUIName = getMatchingUiName(controlUIName);
		if(matchingControlUIName != null) {
			RestControlUIObject uiObject = serviceList.containsKey(matchingControlUIName) ? serviceList.get(matchingControlUIName).getObject() : null;
			File file=new File(getControlUIDir()+File.separator+matchingControlUIName+File.separator+matchingControlUIName+".json");

			if (Utils.checkNullEmpty(uiObject)) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("service disabled");
				response.put("error", errorObject);
				return response;
			}
			
			if(getControlUIState(matchingControlUIName).get("state").equals("enabled")){
				Map<String, RestControlUIPage> pageMap = uiObject.getPages();
				
				boolean imageFound = false; 
				for(String key : pageMap.keySet()) {
					if(!Utils.checkEqualsIgnoreNullAndCase(key, "controlui.pinPage")) {
						RestControlUIPage uiPage= pageMap.get(key);
						List<RestControlUIElement> list =uiPage.getList();
						
						for(RestControlUIElement image: list) {
							if (image.getType().equals(ControlUIElementType.IMAGE)) {
								if (!Utils.checkNullEmpty(image.getName()))
									if (Utils.checkEqualsIgnoreNullAndCase(image.getName(), imgName)) {
										imageFound = true;
										boolean success = false;
										if(function.toLowerCase().equals("visibility")) {
											if (!Utils.checkNullEmpty(value) && (Utils.checkEqualsIgnoreNullAndCase(value, "true") || Utils.checkEqualsIgnoreNullAndCase(value, "false"))) {
												image.setVisibility(Utils.getBoolean(value));
												success = true;
											}
											else {
												ErrorObject errorObject = new ErrorObject();
												errorObject.setErrorMessage("invalid value '"+value+"'");
												response.put("error", errorObject);
												return response;
											}
										}
										else {
											ErrorObject errorObject = new ErrorObject();
											errorObject.setErrorMessage("invalid function '"+function+"'");
												response.put("error", errorObject);
											return response;
										}
										if (success) {
											try {
												commonServiceManager.getLogService().logDebug("Control UI set image command- before broadcast");
												commonServiceManager.getControlUIExecutionService().broadcastMessage();
												response.put("success", true);									
											} catch (Exception e) {
												commonServiceManager.getLogService().logError("Could not write to file",e);
												ErrorObject errorObject = new ErrorObject();
												errorObject.setErrorMessage("could not write");
												response.put("error", errorObject);
												return response;
													}
											
										}
									}
							}
						}
					}
					
				}
				if (!imageFound) {
					ErrorObject errorObject = new ErrorObject();
					errorObject.setErrorMessage("image '"+imgName+"' not found");
					response.put("error", errorObject);
					return response;
				}
				return response;
				
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("ui '"+controlUIName+"' not found");
		response.put("error", errorObject);
		return response;
	}
	
	/**
	 * Works on global variables in data/userVar.json rather than per-UI variables. A set first
	 * removes any key that matches case-insensitively and then stores the value under varName as
	 * given: existing "Temp"=1 set as "TEMP" 2 leaves {"TEMP":"2"}. The value "delete" removes the
	 * key. A get compares keys with checkEqualsIgnoreNull, not the case-ignoring helper used for
	 * set.
	 */
	public Map<String ,Object> changeUserVariable(String varName, String value, String type){
		Map<String ,Object> response = new HashMap<>();
		Map<String, String> usersVar =  getUserVarMap();
		 
		if (Utils.checkEqualsIgnoreNullAndCase(type, "set")) {
			PrintWriter writer = null;
			File file=new File(commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "data" + File.separator + "userVar.json");
			
			boolean found = false;
			String matchedKey = null;
			for (String key : usersVar.keySet()) {
				if (Utils.checkEqualsIgnoreNullAndCase(key, varName)) {
					found = true;
					matchedKey = key;
				}
			}
			if (matchedKey != null) {
				usersVar.remove(matchedKey);
			}
			if (Utils.checkEqualsIgnoreNullAndCase(value, "delete")) {
				if (!found) {
					ErrorObject errorObject = new ErrorObject();
					errorObject.setErrorMessage("var '"+varName+"' not found");
					response.put("error", errorObject);
					return response;
				}
			}
			else {
				usersVar.put(varName, value);
			}
			try {
				writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
				writer.println(Utils.writeJson(usersVar));
				response.put("success", true);
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Could not write to group file",e);
				// A failed write returns null rather than an error map, after the in-memory change
				// has already been made.
				return null;
					} 
				 finally {
								if (writer != null) {
							writer.close();
								    } 
							}
			return response;
		}
		else {
			for (String key : usersVar.keySet()) {
				if (Utils.checkEqualsIgnoreNull(key, varName)) {
					response.put("success", true);
					response.put("result", usersVar.get(key));
					return response;
				}
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("var '"+varName+"' not found");
		response.put("error", errorObject);
		return response; 
	}
	
	/**
	 * Sorted in natural String order, so upper-case names come before lower-case ones.
	 */
	public List<String> getVarNames(){
		List<String> varNames = new ArrayList<>(getUserVarMap().keySet());
		Collections.sort(varNames);
		return varNames; 
	}
	
	/**
	 * When the file is missing, it is created holding an empty JSON object and an empty map is
	 * returned; null is returned only if that write fails. An unreadable file is logged and gives
	 * an empty map.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getUserVarMap() {
		Map<String, String> map = new HashMap<>();
		File file=new File(commonServiceManager.getCommonConfigService().getHomeDir() + File.separator + "data" + File.separator + "userVar.json");
		String fileData = "";
		byte[] data = null;
		if (!file.exists()) {
			PrintWriter writer = null;
			try {
				writer = new PrintWriter(file.getAbsolutePath(), "UTF-8");
				writer.println(Utils.writeJson(map));
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Could not write to group file",e);
				return null;
					} 
				 finally {
								if (writer != null) {
							writer.close();
								    } 
							}
			return map;
		}
		try {
			data = Utils.readFile(file);
			fileData = new String(data, "UTF-8");
			if (!Utils.checkNullEmpty(fileData))
				map = Utils.readJson(fileData, Map.class);
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error reading file userVar.json");
		}
		return map;
	}
	
	public Object createPresetQrCode(String page, String presetName, String remoteUrl, int port) {
		
		// The name is built from page, preset, a safe form of the remote (or "x"), and the current
		// time, with spaces replaced. The file sits in the page folder, so the next savePageData
		// deletes it through clearImages unless a page references it.
		String fileName = Utils.replaceSpaceChar(page + "_" + presetName + "_" + (remoteUrl!=null ? Utils.getSafeNameFromUrl(remoteUrl) : "x") + "_" + System.currentTimeMillis() + ".jpg");
		File qrCodeFile = new File(getControlUIDir()+ File.separator + page + File.separator +fileName);
		
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
        Color transparent = new Color(0, 0, 0, 0);
        image.setRGB(0, 0, transparent.getRGB());
        try {
			ImageIO.write(image, "jpg", qrCodeFile);
			// The port is added only when the host is derived locally; an explicit remote URL is
			// passed to generatePresetUrl unchanged.
			if (Utils.checkNullEmpty(remoteUrl) || Utils.checkEqualsIgnoreNullAndCase(remoteUrl, "local")) {
				String localIp = commonServiceManager.getControlUIExecutionService().getLocalIPwithPort();
				remoteUrl = Utils.checkNullEmpty(localIp) ? SystemInfo.getIPAddress() : localIp;
				remoteUrl = remoteUrl + ":" + Utils.getString(port);
			}
			
			String url = generatePresetUrl(remoteUrl, presetName);
			
			GenerateQRCode.createQRImage(qrCodeFile, url, 200, "jpg");
			
			BufferedImage bufferedImage = ImageIO.read(qrCodeFile);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			ImageIO.write(bufferedImage, "jpg", baos);
			baos.flush();
			
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error in generating QR code",e);
		}
        Map<String, String> map = new HashMap<>();
        map.put("fileName", fileName);
		return map;
	}
	
	/**
	 * "home", trimmed and in any case, maps to controlui.homePage. Other names are lower-cased and
	 * matched case-insensitively against the running UI's page keys, skipping keys equal to the
	 * lower-case restricted names. On a match the previous page is recorded, the current page is
	 * switched and a broadcast is sent. The UI must be running and enabled on disk.
	 */
	public Map<String ,Object> changeControlUIPage(String controlUIName, String originalPageName){
		Map<String ,Object> response = new HashMap<>();
		
		String matchingControlUIName = getMatchingUiName(controlUIName);
		String restrictedPageNames[] = {"controlui.pinpage","controlui.masterpage","controlui.successpage","controlui.errorpage"};
		List<String> restrictedList = Arrays.asList(restrictedPageNames);
		String pageName = originalPageName;
		if (pageName.toLowerCase().trim().equals("home") ) {
			pageName = "controlui.homePage";
		}
		pageName = pageName.toLowerCase();
		if(matchingControlUIName != null) {
			if (!serviceList.containsKey(matchingControlUIName)) {
				ErrorObject errorObject = new ErrorObject();
				errorObject.setErrorMessage("service disabled");
				response.put("error", errorObject);
				return response;
			}
			RestControlUIObject uiObject = serviceList.get(matchingControlUIName).getObject();
			
			if(getControlUIState(matchingControlUIName).get("state").equals("enabled")){
				Map<String, RestControlUIPage> pageMap = uiObject.getPages();
				boolean pageFound = false; 
				for(String key : pageMap.keySet()) {
					if(restrictedList.contains(key)) {
						continue;
					}
					if (Utils.checkEqualsIgnoreNullAndCase(key, pageName)) {
							serviceList.get(matchingControlUIName).setPreviousPage(serviceList.get(matchingControlUIName).getCurrentPage());
							serviceList.get(matchingControlUIName).setCurrentPage(key);
							commonServiceManager.getLogService().logDebug("Control UI set ui_page command- before broadcast");
							commonServiceManager.getControlUIExecutionService().broadcastMessage();
							pageFound = true;
							response.put("success", true);
						}
				}
				if (!pageFound) {
					ErrorObject errorObject = new ErrorObject();
					errorObject.setErrorMessage("invalid page '"+originalPageName+"'");
					response.put("error", errorObject);
					return response;
				}
				return response;
			}
		}
		ErrorObject errorObject = new ErrorObject();
		errorObject.setErrorMessage("ui '"+controlUIName+"' not found");
		response.put("error", errorObject);
		return response;
	}
	
	/**
	 * Reads the stored object with getPage and collects the names of elements whose type matches
	 * the type text through checkEqualsIgnoreNullAndCase. Unnamed elements are skipped. An unknown
	 * UI is logged and gives an empty list.
	 */
	public List<String> getElementList(String uiName, String type) {
		List<String> list = new ArrayList<>();
		try {
			commonServiceManager.getLogService().logDebug("++++++++++++++");
			RestControlUIObject uiObject = getPage(uiName);
			Map<String, RestControlUIPage> pages = uiObject.getPages();
			for (Entry<String, RestControlUIPage> entry : pages.entrySet()) {
				RestControlUIPage page = entry.getValue();
				for (RestControlUIElement element : page.getList()) {
					if (Utils.checkEqualsIgnoreNullAndCase(element.getType(), type)) {
						if (!Utils.checkNullEmpty(element.getName())) {
							list.add(element.getName());
						}
					}
				}
			}
		} catch (AppException e) {
			commonServiceManager.getLogService().logError(e.getMessage());
		}
		return list;
	}
	
	/**
	 * Reads the stored JSON and runs its onLoadPreset through the execution service, returning
	 * that call's result. A missing JSON, a failed run or a null result gives "", and an empty
	 * onLoadPreset gives a fixed message.
	 */
	public String executeUIOnLoadPreset(String page) {
		String result="";
		File folder = new File(getControlUIDir() + File.separator + page);
		RestControlUIObject uiObject = null;
		File file = new File(folder.getAbsolutePath() + File.separator + page + ".json");
		String fileData="";
		byte[] data = null;
		if (file.exists()) {
			try {
				data = Utils.readFile(file);
				fileData = new String(data, "UTF-8");
				uiObject = Utils.readJson(fileData, RestControlUIObject.class);
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Error reading page "+page+".json", e);
			}
			
		}
		if (!Utils.checkNullEmpty(uiObject)) {
			String onLoadPreset = uiObject.getConfig().getOnLoadPreset();
			if(Utils.checkNullEmpty(onLoadPreset)) {
				result = "UI onLoad Preset not exists";
				return result;
			}
			try {
				result = commonServiceManager.getControlUIExecutionService().loadPreset(onLoadPreset);
				commonServiceManager.getLogService().logInfo("Executing UI onLoad preset " + onLoadPreset);
			} catch (Exception e) {
				commonServiceManager.getLogService().logError("Exception in executing UI onLoad preset "+onLoadPreset,e);
			}
		}
		return Utils.checkNullEmpty(result) ? "" : result;
	}
}

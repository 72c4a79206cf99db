/*
 * Registers Spark HTTP routes for control UI pages, all from the constructor. The routes list,
 * create, save, copy and delete pages, serve and upload their images, run previews, export and
 * import pages as archives, produce analytics reports and build QR codes that open a page or run a
 * preset. Each handler reads path and query parameters or a JSON body and hands the work to a
 * service from the common service manager; a JsonTransformer serializes the result where one is
 * passed. The upload, import, export and preset QR handlers pass the paths they build through
 * checkInside before writing to disk.
 */
package com.valleto.controlui;

import com.valleto.common.controllers.CommonAbstractController;
import com.valleto.common.domains.QRCodeButtonExecutionResponse;
import com.valleto.common.helpers.JsonTransformer;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.GenerateQRCode;
import com.valleto.common.util.SystemInfo;
import com.valleto.common.util.Utils;
import com.valleto.controlui.domains.RestControlUIObject;
import com.valleto.controlui.domains.RestControlUIPresetQRCodeRequest;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.apache.commons.io.IOUtils;

import spark.Spark;

/**
 * The getCommonServiceManager and answerQrExecution calls below come from
 * CommonAbstractController. Some handlers call CommonServiceManager.getInstance() directly
 * instead, and both forms are used side by side.
 */
public class ControlUIController extends CommonAbstractController
{	
	// Private variables 
		// Final
			private final String	API_V2_CONTROL_UI_OBJECTS = "/api/v2/controlUI/objects";
		
			/**
			 * The export validation route sits on its own prefix, so the name after it cannot
			 * clash with the page routes under API_V2_CONTROL_UI_OBJECTS.
			 */
			private final String 	API_V2_CONTROL_UI_OBJECTS_EXPORT_VALIDATION = "/api/v2/controlUI/objects/exportValidation";
			
			private final String	API_V2_CONTROL_UI_PREVIEW = "/api/v2/controlUI/preview";
			
			/**
			 * Routes under this prefix address a page by name and pass the caller's connection
			 * address to the services. The routes under the objects and preview prefixes do not
			 * pass it, except the preview click and preview state routes.
			 */
			private final String 	API_V2_PUBLIC_CONTROL_UI = "/api/v2/public/controlUI";
		
			private final String	API_V2_CONTROL_UI_BUTTON_ICONS = "/api/v2/controlUI/buttonIcons";
			
			private final String API_V2_CONTROL_UI_ANALYTICS = "/api/v2/controlUI/analytics";	
			
			private final String API_V2_CONTROL_UI_ANALYTICS_CSV = "/api/v2/controlUI/analyticsCsv";	
		
		// Static
			private static int sparkPort = Spark.port();
	
	
	// constructor
		public ControlUIController()
		{

			// The report window is in milliseconds. It defaults to 0 through the current time, and
			// each bound is replaced only when its query parameter is non-empty. For example,
			// ?start=1000 with no end gives the range 1000 to now.
			Spark.get(API_V2_CONTROL_UI_ANALYTICS + "/:controlUiName",(req,res)-> {
				String uiName = req.params("controlUiName");	
				long start = 0L ;  
				long end = System.currentTimeMillis();
					
				String startDate = req.queryParams("start");
				String endDate = req.queryParams("end");
				
				if (!Utils.checkNullEmpty(startDate))
				{ 
					start = Utils.getLong(startDate);
				}
				if (!Utils.checkNullEmpty(endDate))
				{ 
					end  = Utils.getLong(endDate);
				}
				
				return getCommonServiceManager().getControlUIAnalyticsService().getReport(uiName, start, end );
			},new JsonTransformer());
			
			// Uses the same window rules as the JSON report, but no transformer is passed, so
			// Spark writes whatever getCsvReport returns as the body.
			Spark.get(API_V2_CONTROL_UI_ANALYTICS_CSV + "/:controlUiName",(req,res)-> {
				String uiName = req.params("controlUiName");	
				
				
				String startDate = req.queryParams("start");
				String endDate = req.queryParams("end");
				
				long start = 0 ;  
				long end = System.currentTimeMillis();
				if (!Utils.checkNullEmpty(startDate))
				{ 
					start = Utils.getLong(startDate);
				}
				if (!Utils.checkNullEmpty(endDate))
				{ 
					end  = Utils.getLong(endDate);
				}
			 	// Setting octet-stream with an attachment disposition makes browsers save the
			 	// report as AnalyticsReport.csv instead of showing it.
			 	res.raw().setContentType("application/octet-stream");

			    res.raw().setHeader("Content-Disposition", "attachment; filename=" + "AnalyticsReport.csv");
			    
				return getCommonServiceManager().getControlUIAnalyticsService().getCsvReport(uiName, start, end );
			});
	
	
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name",(req,res)->{
					// Spark treats params(":name") and params("name") the same, so both spellings
					// in this file read one path segment. The request's own port is passed as a
					// string alongside the client address.
					return CommonServiceManager.getInstance().getControlUIService().getUI(req.params(":name"),false,getRemoteAddr(req.raw()),Utils.getString(req.port()));	
			},new JsonTransformer());
		
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name/executeLoadPreset",(req,res)->{
				return CommonServiceManager.getInstance().getControlUIService().executeUIOnLoadPreset(req.params(":name"));	
			},new JsonTransformer());
			
			// The logout is logged with page name and client address before timeout is called. The
			// service result is returned without JSON conversion.
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name/logout", (req, res) -> {
				String ipAddress = getRemoteAddr(req.raw());
				String controluiName = req.params("name");
				getCommonServiceManager().getLogService().logInfo("logging out  controlui : " + controluiName + " ip : " + ipAddress);
				return getCommonServiceManager().getControlUIService().timeout(ipAddress,controluiName);
			});		
			
			
			// The public state lookup passes false with the page name. The preview state route
			// further down passes true with a preview id.
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name/currentState",(req,res)->{
				String ipAddress = getRemoteAddr(req.raw());
				return getCommonServiceManager().getControlUIService().getState(req.params("name"),false,ipAddress);
			},new JsonTransformer());
		
			
			// User authentication
	
			Spark.post(API_V2_PUBLIC_CONTROL_UI + "/:name/validatePin" ,(req,res)->{
				// The request body is handed over unparsed, together with the client address and
				// page name. The pin check itself happens in the service.
				String ipAddress = getRemoteAddr(req.raw());
				return CommonServiceManager.getInstance().getControlUIService().validatePin(req.body(),ipAddress,req.params("name"));
	
			});
	
	
			// The preview click passes true as the third argument and the public click passes
			// false. In both, enabled defaults to false when the query parameter is absent or
			// empty.
			Spark.post(API_V2_CONTROL_UI_PREVIEW + "/:id/elementClick/:elementId",(req,res)->{
				String ipAddress = getRemoteAddr(req.raw());
				String enable = req.queryParams("enabled");
				boolean enabledButton = false;
				if (!Utils.checkNullEmpty(enable))
				{
					enabledButton= Utils.getBoolean(enable);
				}
				return CommonServiceManager.getInstance().getControlUIService().clickElement(req.params(":id"),req.params("elementId"),true,ipAddress,enabledButton);
			},new JsonTransformer());
			
			Spark.post(API_V2_PUBLIC_CONTROL_UI + "/:name/elementClick/:elementId",(req,res)->{
				String ipAddress = getRemoteAddr(req.raw());
				String enable = req.queryParams("enabled");
				boolean enabledButton = false;
				if (!Utils.checkNullEmpty(enable))
				{
					enabledButton= Utils.getBoolean(enable);
				}
				return getCommonServiceManager().getControlUIService().clickElement(req.params("name"),req.params("elementId"),false,ipAddress,enabledButton);
			},new JsonTransformer());
			
			// Runs the preset bound to an element of the named page. No client address or key is
			// taken here.
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name/executePreset/:elementId",(req,res)->{
				return getCommonServiceManager().getControlUIService().executePreset(req.params("name"),req.params("elementId"));
			},new JsonTransformer());
	
			// Spark.halt throws, so an invalid key ends the request at once with status 403 and
			// body invalidKey, and nothing below it runs. The key is checked against the client
			// address and the request host.
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name/qrButtons/:buttonId",(req,res)->{
				String objectName =  req.params(":name");
				String buttonId = req.params(":buttonId");
				boolean preview = Utils.getBoolean(req.queryParams("preview"));
				if (!getCommonServiceManager().getCommonSecurityKeyService().isValidSecurityKey(req.queryParams("key"), getRemoteAddr(req.raw()), req.host())) {
					Spark.halt(403, "invalidKey");
				}
				
				// This address comes from the query string, not from the connection. Only the key
				// check above uses the connection address.
				String ip = req.queryParams("ip");
				QRCodeButtonExecutionResponse response = CommonServiceManager.getInstance().getControlUIService().clickElementWithQRCode(objectName,buttonId,preview,ip,false);
				
				// The QR execution response is turned into the HTTP reply by the inherited
				// answerQrExecution, which receives both the request and the response.
				return answerQrExecution(req, res, response);
			});
	// CONTROL UI
	
			// CONTROL UI - GLOBAL 
			
					
			// Call this method to get list of control UI pages
			
			Spark.get(API_V2_CONTROL_UI_OBJECTS,(req,res)->{	
				// With onlyQRCodeUI present, the parsed flag selects the one-argument list
				// overload. Without it, the no-argument overload returns the unfiltered list.
				String onlyQrCodeUI = req.queryParams("onlyQRCodeUI");
				if (!Utils.checkNullEmpty(onlyQrCodeUI))
				{
					boolean onlyQr = Utils.getBoolean(onlyQrCodeUI);
					if (!Utils.checkNullEmpty(onlyQr))
					{						
						return getCommonServiceManager().getControlUIService().getControlUIPagelist(onlyQr);
					}
				}
				return CommonServiceManager.getInstance().getControlUIService().getControlUIPagelist();
			},new JsonTransformer());
			
						
			Spark.post(API_V2_CONTROL_UI_OBJECTS + "/create",(req,res)->{
				// The whole creation payload comes from the JSON body. No path parameter is
				// involved.
				RestControlUiCreateRequest createRequest = Utils.readJson(req.body(), RestControlUiCreateRequest.class);
				return CommonServiceManager.getInstance().getControlUIService().createObject(createRequest);	
			},new JsonTransformer());
			
				// CONTROL UI - Specific page 
	
			// Post method to save a control UI page
			
			Spark.post(API_V2_CONTROL_UI_OBJECTS + "/:name",(req,res)->{
				// The path name picks which page is saved, separately from whatever the body
				// contains.
				RestControlUIObject uiObject = Utils.readJson(req.body(), RestControlUIObject.class );
				String objectName = req.params(":name");	
				return CommonServiceManager.getInstance().getControlUIService().savePageData(objectName,uiObject);	
			},new JsonTransformer());
			
			// Get method to fetch details for a particular object
			
			Spark.get(API_V2_CONTROL_UI_OBJECTS + "/:name",(req,res)->{														
				return	CommonServiceManager.getInstance().getControlUIService().getPage(req.params("name"));
			},new JsonTransformer());
			
			// The second path segment is passed as the element type used to filter the page's
			// elements.
			Spark.get(API_V2_CONTROL_UI_OBJECTS + "/:name/getElements/:type",(req,res)->{														
				return CommonServiceManager.getInstance().getControlUIService().getElementList(req.params("name"), req.params("type"));
			},new JsonTransformer());
					
			// Images
			
			Spark.get(API_V2_CONTROL_UI_OBJECTS + "/:name/images/:imageName", (req, res)-> {
				// Image bytes go straight to the servlet output stream, which is then flushed and
				// closed. When imageName is empty or the literal text null, nothing is written and
				// the body stays empty.
				String objectName =  req.params(":name");
				String imageName = req.params(":imageName");	
				HttpServletResponse raw = res.raw();
				// The download name is image.png whatever name the image is stored under.
				res.header("Content-Disposition", "attachment; filename=image.png");			
				if (!Utils.checkNullEmpty(imageName) && !imageName.equals("null"))					
					raw.getOutputStream().write(CommonServiceManager.getInstance().getControlUIService().getImage(objectName, imageName));				
				raw.getOutputStream().flush();
				raw.getOutputStream().close();
				return raw;
			});
			
			Spark.get(API_V2_PUBLIC_CONTROL_UI + "/:name/images/:imageName",(req,res)-> {
				String objectName =  req.params(":name");
				String imageName = req.params(":imageName");
				String preview = req.queryParams("preview");
				
				// With preview=true the lookup uses a prefixed name. For example, page lobby is
				// read as preview_lobby.
				if(Utils.getBoolean(preview)) 
					objectName ="preview_"+objectName;
				
										
				HttpServletResponse raw = res.raw();
				res.header("Content-Disposition", "attachment; filename=image.png");		
				if (!Utils.checkNullEmpty(imageName)&& !imageName.equals("null"))					
					raw.getOutputStream().write(getCommonServiceManager().getControlUIService().getImage(objectName, imageName));
				raw.getOutputStream().flush();
				raw.getOutputStream().close();
				return raw;
			});
	
			Spark.post(API_V2_CONTROL_UI_OBJECTS + "/:name/images",(req,res)->{
				
				try {
					String objectName = req.params("name");
					// Jetty parses multipart bodies only when this attribute is set before
					// getParts is called. The home directory is given as the location for its
					// temporary part files.
					req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(getCommonServiceManager().getCommonConfigService().getHomeDir()));
					Collection<Part> parts = req.raw().getParts();
					for (Part filePart : parts)
					{
						// The submitted file name is the client's value. The checkInside call
						// below rejects names that resolve outside the page directory.
						String fileName = filePart.getSubmittedFileName();
						File controlUIDir = new File(getCommonServiceManager().getControlUIService().getControlUIDir());					
						try (InputStream inputStream = filePart.getInputStream()){
							// mkdir creates only the last directory level, so the control UI
							// directory itself must already exist.
							File pageDir= checkInside(controlUIDir, new File(controlUIDir+ File.separator + objectName));
							if (!pageDir.exists()) 
								pageDir.mkdir(); 
							// FileOutputStream replaces any existing file of the same name in the
							// page directory.
							try (OutputStream outputStream = new FileOutputStream(checkInside(pageDir, new File(pageDir.getAbsolutePath() +File.separator  +  fileName)))) {
								IOUtils.copy(inputStream, outputStream);
							}
						}
					} 
				} catch (Exception e) {
					// Any failure, including a checkInside rejection, is logged and answered with
					// false. Parts written before the failure stay on disk.
					getCommonServiceManager().getLogService().logError("Error saving page images " + req.params("name"),e);
					return false;
				
				}
				return true;
			});
						
			Spark.delete(API_V2_CONTROL_UI_OBJECTS + "/:name",(req,res)->{
				String objectName = req.params(":name");
				return getCommonServiceManager().getControlUIService().delete(objectName);
			},new JsonTransformer());
			
												
			// Get method to get default icons for buttons
			
			Spark.get(API_V2_CONTROL_UI_BUTTON_ICONS,(req,res)->{
				return getCommonServiceManager().getControlUIService().getButtonIcons();
			},new JsonTransformer());
			
			// The body is read into an untyped map and passed unchanged, with the page name, to
			// createPreview.
			Spark.post(API_V2_CONTROL_UI_PREVIEW +"/:pageName/create",(req,res)->{
				
				String pageName =  req.params(":pageName");
				
				Map<String,Object> map = Utils.readJson(req.body(), Map.class );
				
				return getCommonServiceManager().getControlUIService().createPreview(pageName, map);
					
			},new JsonTransformer());
			
			Spark.post(API_V2_CONTROL_UI_PREVIEW +"/:id/stop",(req,res)->{
				String id =  req.params(":id");
				return getCommonServiceManager().getControlUIService().stopPreview(id);
			},new JsonTransformer());
			
			// Starting a preview needs the request's port, passed as a string like the public
			// getUI route.
			Spark.get(API_V2_CONTROL_UI_PREVIEW +"/:id",(req,res)->{
				String id =  req.params(":id");
				return 	getCommonServiceManager().getControlUIService().startPreview(id, Utils.getString(req.port()));
			},new JsonTransformer());
			
			Spark.get(API_V2_CONTROL_UI_PREVIEW +"/:id/currentState",(req,res)->{
				String id =  req.params(":id");
				String ipAddress = getRemoteAddr(req.raw());
				return getCommonServiceManager().getControlUIService().getState(id,true,ipAddress);
			},new JsonTransformer());
		
			// Copy existing page configuration to specified page name
			
			Spark.post(API_V2_CONTROL_UI_OBJECTS + "/:pageName/copy",(req,res)->{	
				// The entire body text is taken as the new page name. toString on a String returns
				// the same text, and false is passed as the third argument.
				String pageName	=	req.params(":pageName");
				String newName = req.body().toString();
				return getCommonServiceManager().getControlUIService().duplicatePageConfiguration(pageName,newName,false);
			},new JsonTransformer());
	
	
			// CONTROL UI  - QR CODE
			// Post method to generate a Qr code to perform a preset execution
	
			Spark.post(API_V2_CONTROL_UI_OBJECTS + "/:name/createPresetQrCode",(req,res)->{
				String page = req.params(":name");
				RestControlUIPresetQRCodeRequest restQrCode = Utils.readJson(req.body(), RestControlUIPresetQRCodeRequest.class );	
				
				// The preset name and remote URL come from the body, and the request port is
				// passed as an int.
				return getCommonServiceManager().getControlUIService().createPresetQrCode(page,restQrCode.getPresetName(),restQrCode.getRemoteUrl(),req.port());
			},new JsonTransformer());
		
				
			// Generate QR code for this method to display page in phones / tablet
			
			Spark.post(API_V2_CONTROL_UI_OBJECTS + "/:name/qrCode",(req,res)->{
				// The request object doubles as the response. Its image bytes and URL are filled
				// in and it is returned as JSON.
				RestControlUIGenerateQR restQrCode = Utils.readJson(req.body(), RestControlUIGenerateQR.class );
				String page = req.params(":name");
				String ip = restQrCode.getIpAddress();
				int size = restQrCode.getPixelSize();			
				// createTempFile gives a unique QR_code name ending in .png inside the control UI
				// directory, so concurrent requests do not share a file.
				File qrFile = File.createTempFile("QR_code", ".png", new File(getCommonServiceManager().getControlUIService().getControlUIDir()));
				try {
					// A 1x1 transparent image is written first so the file holds a valid PNG
					// before createQRImage draws into it. A failure here is only logged.
					BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
					String fileType = "png";
					Color transparent = new Color(0, 0, 0, 0);
		            image.setRGB(0, 0, transparent.getRGB());
		            
		            try {
		            	ImageIO.write(image, fileType, qrFile);
		            } catch(IOException e) {
		            	getCommonServiceManager().getLogService().logError(e.getMessage());
		                // Error writing image file
		            }  	
		            
			    	// The comparison ignores case and null. local is replaced by
			    	// getLocalIPwithPort or, when that is empty, SystemInfo.getIPAddress, and then
			    	// ':' and sparkPort are appended. For example, system address A with sparkPort
			    	// 4567 gives A:4567.
			    	if (Utils.checkEqualsIgnoreNullAndCase(ip, "local"))	
			    	{
			    		 String localIp = getCommonServiceManager().getControlUIExecutionService().getLocalIPwithPort();			    		
			    		 ip = Utils.checkNullEmpty(localIp)?SystemInfo.getIPAddress():localIp;
			    		 ip = ip+":"+sparkPort;
			    	}
			    	
			    	String url =  getCommonServiceManager().getControlUIService().generateControlUIUrl(ip, page);		    		   		    		
					GenerateQRCode.createQRImage(qrFile, url, size, fileType);
				
					// The generated file is read back and re-encoded into an in-memory PNG, so the
					// bytes can be returned in JSON after the file is deleted.
					BufferedImage bufferedImage = ImageIO.read(qrFile);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(bufferedImage, fileType, baos);
				    baos.flush();
				    restQrCode.setImage(baos.toByteArray());
				    restQrCode.setUrl(url);
				    baos.close();
					qrFile.delete();
				} catch (Exception e) {
					getCommonServiceManager().getLogService().logError("Error inside generating QR code", e);
					// On failure the status becomes 500, but the request object is still returned,
					// without image bytes or URL.
					res.status(500);
				}
				finally {
					// The finally block removes the temp file on every path, including when an
					// exception skipped the delete above.
					if (qrFile != null && qrFile.exists())	
						qrFile.delete();				
				}	
				
				
				return restQrCode;
			},new JsonTransformer());
					
			Spark.get(API_V2_CONTROL_UI_OBJECTS + "/:name/:ip/:size/download",(req,res)->{		
				String pageName = req.params("name");
				String ip = req.params("ip");
				// Size comes from the path as text and is converted by getIntegerValue before it
				// is passed to createQRImage as the image size.
				int size = Utils.getIntegerValue(req.params("size"));
		
				if (Utils.checkEqualsIgnoreNullAndCase(ip, "local"))	
		    	{
		    		 String localIp = getCommonServiceManager().getControlUIExecutionService().getLocalIPwithPort();
		    		 ip = Utils.checkNullEmpty(localIp)?SystemInfo.getIPAddress():localIp;
		    		 // Here the port of the current request is appended, not the static sparkPort
		    		 // used by the qrCode handler.
		    		 ip+= ":" + req.port();
		    	}		    	
		    					
				String qrCodeText = getCommonServiceManager().getControlUIService().generateControlUIUrl(ip, pageName);			
				
				
				BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
				Color transparent = new Color(0, 0, 0, 0);
	            image.setRGB(0, 0, transparent.getRGB());
				File qrFile = File.createTempFile("QR_code", ".jpg", new File(getCommonServiceManager().getControlUIService().getControlUIDir()));
				try {
	            	ImageIO.write(image, "jpg", qrFile);
	            } catch(IOException e) {
	            	getCommonServiceManager().getLogService().logError(e.getMessage());
	                // Error writing image file
	            }  
				// The QR image is written into the temp file as a JPEG, using the URL built from
				// the resolved ip and the page name.
				GenerateQRCode.createQRImage(qrFile,qrCodeText,size, "jpg" );
	
				res.raw().setContentType("image/jpg");			
				res.raw().setHeader("Content-Disposition", "attachment; filename=QRcode.jpg" );
				
				// The bytes are read fully into memory before the file is deleted. The byte array
				// is returned with no transformer, as the image body.
				byte[] qrCode = Files.readAllBytes(Paths.get(qrFile.getAbsolutePath()));
				qrFile.delete();
				return qrCode;
			});
			
			// Export UI
			Spark.get(API_V2_CONTROL_UI_OBJECTS + "/:name/exportUI",(req,res)->{	
				
				// This starts as false, so the catch re-enables only a page that
				// makeControluiDisable reported as enabled.
				boolean isPreviousServiceEnabled = false;
				try {
										
					res.raw().setContentType("application/zip");
					String pageName = req.params("name");				
					res.raw().setHeader("Content-Disposition", "attachment; filename=" + pageName+".exp");										
					File controlUIDir = new File(getCommonServiceManager().getControlUIService().getControlUIDir());
					// The result is discarded; the call serves as a guard. A name such as ../x
					// resolves outside the directory, throws, and lands in the catch with status
					// 500.
					checkInside(controlUIDir, new File(controlUIDir, pageName));
					// The page is disabled before export, and the returned earlier state is passed
					// to exportPage with it.
					isPreviousServiceEnabled = getCommonServiceManager().getControlUIService().makeControluiDisable(pageName, false);					
					return getCommonServiceManager().getControlUIService().exportPage(pageName,isPreviousServiceEnabled);
				}catch (Exception e) { 
					getCommonServiceManager().getLogService().logError("Error in download zip ", e);
					if (isPreviousServiceEnabled) {
						getCommonServiceManager().getControlUIService().makeControluiDisable(req.params("name"), true);
					}
					res.status(500);
				}
				// Reached only after a failure. The client gets an empty body with status 500.
				return "";
			});
			
			Spark.get(API_V2_CONTROL_UI_OBJECTS_EXPORT_VALIDATION + "/:name" ,(req,res)->{
				String pageName = req.params("name");
				// Returns what copyPresetsToPageDir reports for the named page. No export file is
				// produced by this route.
				return getCommonServiceManager().getControlUIService().copyPresetsToPageDir(pageName);
			},new JsonTransformer());
			
			// Import UI
	
			Spark.post(API_V2_CONTROL_UI_OBJECTS +  "/import/importUI",(req,res)->{	
				
				req.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(getCommonServiceManager().getCommonConfigService().getHomeDir()));							
				// The uploaded archive must be sent in a multipart field named file.
				Part filePart = req.raw().getPart("file");
				String fileName = filePart.getSubmittedFileName();	
				// replace changes every occurrence. For example, lobby.exp becomes lobby.zip, and
				// the work directory becomes temp_lobby.zip.
				fileName = fileName.replace(".exp", ".zip");
				File controlUIDir = new File (getCommonServiceManager().getControlUIService().getControlUIDir());
				try(InputStream inputStream = filePart.getInputStream()) {
					File importDir= checkInside(controlUIDir, new File(controlUIDir+ File.separator + "temp_"+ fileName));
					if (!importDir.exists())
						importDir.mkdir();
					
					try (OutputStream outputStream = new FileOutputStream(checkInside(importDir, new File(importDir.getAbsolutePath() +File.separator + fileName)))) {
						IOUtils.copy(inputStream, outputStream);
					}
					// The archive is unpacked into the same temp directory and the zip is then
					// removed. importFile receives the renamed zip name to locate that directory's
					// contents.
					getCommonServiceManager().getControlUIService().unZip(importDir.getAbsolutePath()+File.separator + fileName, importDir.getAbsolutePath());
					File zip = new File(importDir.getAbsolutePath()+File.separator + fileName);
					zip.delete();
					return getCommonServiceManager().getControlUIService().importFile(fileName);
				} catch (Exception e) {
					// Errors are logged and the handler falls through to return the string error,
					// serialized by JsonTransformer.
					getCommonServiceManager().getLogService().logError("Error importing page:"+ fileName, e);
				}
				
				return "error";
			},new JsonTransformer());
	
			
			// Rename UI
			Spark.post(API_V2_CONTROL_UI_OBJECTS +"/import/renameUI/:isPresetOverwrite", (req,res)->
			{
				// The overwrite choice for presets comes from the path segment, and the page
				// details come from the JSON body.
				boolean isPresetOverwrite = Utils.getBoolean(req.params("isPresetOverwrite"));
				
				RestControlUiImportObject importObj = Utils.readJson(req.body(), RestControlUiImportObject.class);
				
				return getCommonServiceManager().getControlUIService().renamePage(importObj,isPresetOverwrite);
			}
			);
			
			// Overwrite UI
			Spark.post(API_V2_CONTROL_UI_OBJECTS +"/import/overwriteUI/:isPresetOverwrite",(req,res)->
			{
				// Same inputs as the rename route, but overwritePage is called instead of
				// renamePage.
				boolean isPresetOverwrite = Utils.getBoolean(req.params("isPresetOverwrite"));
				
				RestControlUiImportObject importObj = Utils.readJson(req.body(), RestControlUiImportObject.class);				
				return getCommonServiceManager().getControlUIService().overwritePage(importObj,isPresetOverwrite);
			});
			
			
			// Clear Page and Preset data
			Spark.post(API_V2_CONTROL_UI_OBJECTS +"/import/clearPageImport",(req,res) -> {
				RestControlUiImportObject importObj = Utils.readJson(req.body(), RestControlUiImportObject.class);				
				getCommonServiceManager().getControlUIService().clearPageImport(importObj);
				// success is returned once clearPageImport returns. An exception from it
				// propagates to Spark instead.
				return "success";
			});
			
			
			// Preset QR Code
			
			Spark.get(API_V2_CONTROL_UI_OBJECTS + "/:name/presetQRCode/:preset",(req,res)->{	
				// Remote address and size are fixed here, so the local branch below runs on every
				// request and the image is 150 pixels.
				RestControlUIGenerateQR restQrCode = new RestControlUIGenerateQR();	
				String preset =	req.params("preset");
				String remoteIp ="local";
				int size = 150;
								
				String fileName = preset + ".jpg";
				File presetsDir = getCommonServiceManager().getControlUIService().getPresetsDir();
				// The file is named after the preset inside the presets directory and checked to
				// stay inside it. Any existing file of that name is overwritten and then deleted.
				File qrCodeFile =checkInside(presetsDir, new File(presetsDir+ File.separator + fileName));
				
				try {
					BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);
					Color transparent = new Color(0, 0, 0, 0);
		            image.setRGB(0, 0, transparent.getRGB());
		            try {
		            	ImageIO.write(image, "jpg", qrCodeFile);
		            } catch(IOException e) {
		            	getCommonServiceManager().getLogService().logError(e.getMessage());
		                // Error writing image file
		            }  		
			    	if (Utils.checkEqualsIgnoreNullAndCase(remoteIp, "local"))	
			    	{
			    		 String localIp = getCommonServiceManager().getControlUIExecutionService().getLocalIPwithPort();
			    		 remoteIp = Utils.checkNullEmpty(localIp)?SystemInfo.getIPAddress():localIp;
			    		 remoteIp = remoteIp + ":" + req.port();
			    	}
			    	
			    	// The URL targets the preset rather than a page, built from the resolved
			    	// address including the request port.
			    	String url =  getCommonServiceManager().getControlUIService().generatePresetUrl(remoteIp,preset);
			    		   		    		
					GenerateQRCode.createQRImage(qrCodeFile, url, size, "jpg");
				
					BufferedImage bufferedImage = ImageIO.read(qrCodeFile);
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					ImageIO.write(bufferedImage, "jpg", baos);
				    baos.flush();
				    restQrCode.setImage(baos.toByteArray());
				    restQrCode.setUrl(url);
				    baos.close();
					qrCodeFile.delete();
				} catch (Exception e) {
					getCommonServiceManager().getLogService().logError("Error in generating QR code", e);
					// On failure the status is 500 and a response with no image or URL is
					// returned.
					res.status(500);
				} finally
				{
					if (qrCodeFile != null && qrCodeFile.exists())	
						qrCodeFile.delete();				
				}	
				return restQrCode;
			},new JsonTransformer());
			
		}
	
	
	/**
	 * Canonical paths resolve .. and symbolic links, and Path.startsWith compares whole name
	 * elements. So base /data/ui accepts /data/ui/p/a.png but rejects /data/ui/../etc and
	 * /data/ui2. The target is returned unchanged, not canonicalised, so callers keep the path
	 * they built.
	 */
	private static File checkInside(File baseDir, File target) throws IOException {
		if (!target.getCanonicalFile().toPath().startsWith(baseDir.getCanonicalFile().toPath()))
			throw new IOException("Path outside of " + baseDir.getPath() + ": " + target.getPath());
		return target;
	}
	
	/**
	 * Public and static, so the routes above all read the caller's address the same way. The value
	 * is the servlet's connection-level remote address.
	 */
	public static String getRemoteAddr(HttpServletRequest request) {
	    // The client's own address: a forwarded-for header is the client's word and names no one.
		return request.getRemoteAddr();
	}
}

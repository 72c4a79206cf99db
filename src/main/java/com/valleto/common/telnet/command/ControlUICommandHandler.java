/*
 * Turns text console commands for the control UI into calls on the control UI service and returns
 * a one-line text reply. The one-argument handle picks a branch by the lowercased command prefix,
 * splits the command into tokens, checks the token count and keywords, then calls the service. It
 * maps the returned map's success, error and result entries to replies such as "set ui_button
 * success" or "set ui_button error [message]". The tokens field is shared state: each branch
 * overwrites it, and the DataException handler reads its first two entries to build its reply. The
 * no-argument handle reads the stored command, so setCommand must be called before it.
 */
package com.valleto.common.telnet.command;

import com.valleto.common.console.CommonCommandHandler;
import com.valleto.common.exceptions.AppException;
import com.valleto.common.exceptions.DataException;
import com.valleto.common.services.CommonLogService;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;
import com.valleto.controlui.domains.ControlUIElementType;
import com.valleto.controlui.domains.ErrorObject;
import com.valleto.controlui.domains.PinType;
import com.valleto.controlui.domains.RestControlUIElement;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ControlUICommandHandler extends CommonCommandHandler {
	/**
	 * Raw command text used by the no-argument handle; it is set through setCommand.
	 */
	protected String command;
	/**
	 * Tokens of the command being handled. Each branch replaces this array, and the DataException
	 * handler reads entries 0 and 1 from it, so it must hold at least two entries before any
	 * service call can throw.
	 */
	protected String[] tokens;
	protected boolean inUse;

	/**
	 * @return the command
	 */
	@Override
	public String getCommand() {
		return command;
	}

	/**
	 * @param command the command to set
	 */
	@Override
	public void setCommand(String command) {
		this.command = command;
	}

	/**
	 * @return the tokens
	 */
	@Override
	public String[] getTokens() {
		return tokens;
	}

	/**
	 * @param tokens the tokens to set
	 */
	@Override
	public void setTokens(String[] tokens) {
		this.tokens = tokens;
	}

	/**
	 * @return the inUse
	 */
	@Override
	public boolean isInUse() {
		return inUse;
	}

	/**
	 * @param inUse the inUse to set
	 */
	@Override
	public void setInUse(boolean inUse) {
		this.inUse = inUse;
	}

	/**
	 * Returns "not supported" for every command, recognised or not, while the control UI is
	 * disabled. Otherwise it returns null for a command that matches no prefix. Prefixes are
	 * tested against the lowercased command in order. "set ui " needs its trailing space so that
	 * it cannot swallow "set ui_page", "set ui_button" and the other underscore forms, which are
	 * tested first anyway.
	 */
	public String handle(String command) throws DataException {
		try {
			CommonLogService.getInstance().logInfo("Executing command : "+command);
			CommonLogService.getInstance().logInfo("IP Address : "+getIpAddress());
			
			if(!CommonServiceManager.getInstance().getControlUIExecutionService().isControlUiEnabled()) {
				return "not supported";
			}
			
			if(command.toLowerCase().startsWith("set ui_page")) {
				// The whole command is lowercased before parsing, so the control UI and page names
				// reach the service in lowercase.
				tokens = parseCommand(command.toLowerCase());
				if (tokens.length > 3) {
					String controlUIName = tokens[2];
					String pageName = tokens[3];
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeControlUIPage(controlUIName, pageName);
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI button state changed successfully");
						return String.format("%s %s success", tokens[0], tokens[1]);
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s error [%s]", tokens[0], tokens[1], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("set ui_button")) {
				// Parses the command in its original case and lowercases only tokens 0 to 4. This
				// keeps any text value that follows in the case the user typed.
				tokens = parseCommand(command);
				tokens[0] = tokens[0].toLowerCase();
				tokens[1] = tokens[1].toLowerCase();
				// Needs at least five tokens. Only "press" may stop there; every other function
				// needs a sixth token. For example, "set ui_button panel b1 press" passes with
				// five tokens, while "set ui_button panel b1 state" is reported as incomplete.
				if (tokens.length > 4 && (tokens[4].toLowerCase().equals("press") || tokens.length > 5)) {
					for (int i=2;i<5;i++) {
						tokens[i] = tokens[i].toLowerCase();
					}
					String controlUIName = tokens[2];
					String btnName = tokens[3];
					String function = tokens[4];
					
					List<String> list = Arrays.asList("position","state","text","press");
			        if(!Utils.containsIgnoreCase(list, function)) {
			        	return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
			        }
			        
			        // Press goes to its own service call, which also receives the caller's IP
			        // address. It returns before any value or group handling.
			        if(function.toLowerCase().equals("press")) {
			        	Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().pressButton(controlUIName, btnName, getIpAddress());
						if(response.containsKey("success") && (Boolean)response.get("success")) {
							CommonLogService.getInstance().logInfo("ControlUI button state changed successfully");
							return String.format("%s %s %s success", tokens[0], tokens[1], tokens[4]);
						}else {
							ErrorObject error = (ErrorObject)response.get("error");
							return String.format("%s %s %s error [%s]", tokens[0], tokens[1], tokens[4], error.getErrorMessage());
						}
			        }
					
					String state = null;
					String value = null;
					
					// For "text", token 5 is the button position and the words after it form the
					// value. For example, "set ui_button p b text up Hello World" gives state
					// "state1" and value "Hello World". With only six tokens the value stays null.
					if(function.toLowerCase().equals("text")) {
						tokens[5] = tokens[5].toLowerCase();
						state = tokens[5];
						if(!Utils.containsIgnoreCase(Arrays.asList("up","down","both"), state)) {
							return String.format("%s %s error [%s]", tokens[0], tokens[1], "invalid button_position");
						}
						// Maps the position to the state key the service takes: up becomes state1,
						// down becomes state2, and both stays both.
						state = state.equalsIgnoreCase("up")? "state1" : state.equalsIgnoreCase("down")? "state2" : "both";
						value = tokens.length > 6?tokens[6]:null;
						for(int i = 7;i<tokens.length;i++) {
							value += " "+tokens[i];
						}
					}else {
						// For position and state, the value is the single token 5, which is
						// already lowercased. Any further tokens are ignored.
						value = tokens.length > 5?tokens[5]:null;
					}
					
					// If the button name matches a group, the change is applied to every member of
					// the group. An empty or null list means the name is treated as a single
					// button.
					List<RestControlUIElement> buttonList = CommonServiceManager.getInstance().getControlUIService().getButtonListByGroup(controlUIName,btnName);
					Map<String,Object> response = null;
					if(Utils.checkNullEmpty(buttonList)) {
						response = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName,"set",ControlUIElementType.BUTTON, btnName, function, value, state);
					}else {
						Map<String,Object> tempResponse = new HashMap<String, Object>();
						boolean errorFound = false;
						// Apply to every button of the group; keep the first error response if any
						for (RestControlUIElement groupButton : buttonList) {
							tempResponse = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName,"set",ControlUIElementType.BUTTON, groupButton.getName(), function, value, state);
							if(!errorFound) {
								// Until the first failure, response follows the latest result.
								// After that it keeps the failed one. For example, with buttons A,
								// B and C where B fails, C is still changed but the reply carries
								// B's error.
								if(!tempResponse.containsKey("success") || !(Boolean)tempResponse.get("success")) {
									errorFound = true;
									response = tempResponse;
								}else {
									response = tempResponse;
								}
							}
						}
					}
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI button state changed successfully");
						return String.format("%s %s %s success", tokens[0], tokens[1], tokens[4]);
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s %s error [%s]", tokens[0], tokens[1], tokens[4], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
				
			} else if(command.toLowerCase().startsWith("get ui_button")) {
				// Lowercased like ui_page. Only position and state can be read, and the service's
				// result entry is appended after "success".
				tokens = parseCommand(command.toLowerCase());
				if (tokens.length > 4) {
					String controlUIName = tokens[2];
					String btnName = tokens[3];
					String function = tokens[4];
					
					if(!Utils.containsIgnoreCase(Arrays.asList("position","state"), function)) {
			        	return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
			        }
					
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName,"get",ControlUIElementType.BUTTON, btnName, function,null, null);
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI button get successfully");
						return String.format("%s %s %s success %s", tokens[0], tokens[1], tokens[4], response.get("result"));
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s %s error [%s]", tokens[0], tokens[1], tokens[4], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("set ui_label")) {
				// Same case handling as ui_button: the command verb, noun, UI name, label name and
				// function are lowercased, but the text value keeps its original case.
				tokens = parseCommand(command);
				tokens[0] = tokens[0].toLowerCase();
				tokens[1] = tokens[1].toLowerCase();
				
				// "text" may come with no value, which sends a null value to the service. Color
				// and visibility need a sixth token.
				if (tokens.length > 4 && (tokens[4].toLowerCase().equals("text") || tokens.length > 5)) {
					
					for (int i=2;i<5;i++) {
						tokens[i] = tokens[i].toLowerCase();
					}
					
					String controlUIName = tokens[2];
					String labelName = tokens[3];
					String function = tokens[4];
					
					String value = tokens.length > 5?tokens[5]:null;
					
					List<String> list = Arrays.asList("color","visibility","text");
			        if(!Utils.containsIgnoreCase(list, function)) {
			        	return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
			        }
					
					// Joins tokens 5 onward with single spaces. For example, "set ui_label p l1
					// text Door Open" sends "Door Open". Runs of spaces in the input are not
					// preserved.
					if(function.toLowerCase().equals("text") && tokens.length > 5) {
						for(int i = 6;i<tokens.length;i++) {
							value += " "+tokens[i];
						}
					}
					
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName,"set",ControlUIElementType.LABEL,labelName, function, value, null);
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI button state changed successfully");
						return String.format("%s %s %s success", tokens[0], tokens[1], function);
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s %s error [%s]", tokens[0], tokens[1], function, error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
				
			} else if(command.toLowerCase().startsWith("set ui_slider")) {
				tokens = parseCommand(command);
				tokens[0] = tokens[0].toLowerCase();
				tokens[1] = tokens[1].toLowerCase();
				// A slider needs a function and a single value token. The function is not checked
				// against a list here, so the service decides whether it is valid.
				if (tokens.length > 5) {
					for (int i=2;i<5;i++) {
						tokens[i] = tokens[i].toLowerCase();
					}
					String controlUIName = tokens[2];
					String sliderName = tokens[3];
					String function = tokens[4];
					String value = tokens[5];
					
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName,"set",ControlUIElementType.SLIDER, sliderName, function, value, null);
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI slider state changed successfully");
						return String.format("%s %s %s success", tokens[0], tokens[1], tokens[4]);
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s %s error [%s]", tokens[0], tokens[1], tokens[4], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("get ui_slider")) {
				// Lowercased, and the function is not checked here. The service's result is
				// appended after "success".
				tokens = parseCommand(command.toLowerCase());
				if (tokens.length > 4) {
					String controlUIName = tokens[2];
					String sliderName = tokens[3];
					String function = tokens[4];
					
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName,"get",ControlUIElementType.SLIDER, sliderName, function, null, null);
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI slider state get successfully");
						return String.format("%s %s %s success %s", tokens[0], tokens[1], tokens[4], response.get("result"));
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s %s error [%s]", tokens[0], tokens[1], tokens[4], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("set var")) {
				// Does not use parseCommand, so the quoted value is kept whole. The split on
				// spaces only counts words: "set var" needs a name and at least one value word,
				// which is more than three words.
				String[] words = command.trim().split(" +");
				String nameAndValue = "", name = "", varValue = "";
				tokens = new String[4];
				tokens[0] = "set";
				tokens[1] = "var";
				
				if(words.length > 3) {
					// Takes everything after the first "var", which is the one in the "set var"
					// prefix. The first space-separated word is the name and the rest is the value
					// with all double quotes removed. For example, set var greeting "Hello there"
					// gives name greeting and value Hello there.
					nameAndValue = command.substring(command.toLowerCase().indexOf("var") + 3).trim();
					name = nameAndValue.substring(0, nameAndValue.indexOf(" "));
					varValue = nameAndValue.substring(nameAndValue.indexOf(" ")).trim();
					varValue = varValue.replace("\"", "");
					tokens[2] = name;
					tokens[3] = varValue;
					if (tokens.length > 3) {
						String varName = tokens[2];
						String value = tokens[3];
						if(tokens.length > 4) {
							for (int index = 4; index < tokens.length; index++) {
								value += " " + tokens[index];
							}
						}
						
						// Both limits count characters. The value is measured after trimming, but
						// it is sent to the service untrimmed.
						if(varName.length() > 256) {
							return String.format("%s %s error [var_name max 256 characters]", tokens[0], tokens[1]);
						}
						
						if(value.trim().length() > 256) {
							return String.format("%s %s error [value max 256 characters]", tokens[0], tokens[1]);
						}
						
						Map<String, Object> response = CommonServiceManager.getInstance().getControlUIService().changeUserVariable(varName, value, "set");
						if (response.containsKey("success") && (Boolean) response.get("success")) {
							CommonLogService.getInstance().logInfo("ControlUI slider state get successfully");
							return String.format("%s %s success", tokens[0], tokens[1]);
						} else {
							ErrorObject error = (ErrorObject) response.get("error");
							return String.format("%s %s error [%s]", tokens[0], tokens[1], error.getErrorMessage());
						}
					}else {
						return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("get var")) {
				// The variable name keeps its case from parsing and is then matched
				// case-insensitively against the stored names. The stored spelling is what gets
				// passed to the service, and if several stored names differ only by case, the last
				// one iterated wins.
				tokens = parseCommand(command);
				tokens[0] = tokens[0].toLowerCase();
				tokens[1] = tokens[1].toLowerCase();
				if (tokens.length > 2) {
					String varName = tokens[2];
					for(String storedName : CommonServiceManager.getInstance().getControlUIService().getUserVarMap().keySet()) {
						if(Utils.checkEqualsIgnoreNullAndCase(storedName, varName)) {
							varName = storedName;
						}
					}
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeUserVariable(varName,null,"get");
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI slider state get successfully");
						return String.format("%s %s success %s", tokens[0], tokens[1], response.get("result"));
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s error [%s]", tokens[0], tokens[1], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("set ui_image")) {
				// The whole command is lowercased, so the visibility value is lowercased too.
				// Visibility is the only image property accepted.
				tokens = parseCommand(command.toLowerCase());
				if (tokens.length > 5) {
					String controlUIName = tokens[2];
					String imgName = tokens[3];
					String function = tokens[4];
					
					String value = tokens[5];
					if(!Utils.checkEqualsIgnoreNullAndCase("visibility", function)){
						return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
					}					
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeImageProperties(controlUIName,imgName,function,value);
					if(response.containsKey("success") && (Boolean)response.get("success")) {
						CommonLogService.getInstance().logInfo("ControlUI image visibility changed successfully");
						return String.format("%s %s %s success", tokens[0], tokens[1], function);
					}else {
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s %s error [%s]", tokens[0], tokens[1], function, error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("set ui ")) {
				// Expected form: "set ui <name> <disabled|logout|enabled>" followed by up to three
				// pairs of timeout, clients or login with a value, for example "set ui main
				// enabled timeout 30 clients 5 login random". Each key must sit at position 4, 6
				// or 8.
				tokens = parseCommand(command.toLowerCase());
				if (tokens.length > 3) {
					String controlUIName = tokens[2];
					String state = tokens[3]; // disabled | logout | enabled
					String pin = null;
					PinType pinType = PinType.NONE;
					String timeout = null;
					Integer clients = null;
					// Validate the state and the optional sub-parameters
					List<String> list = Arrays.asList("disabled","logout","enabled");
			        if(!Utils.containsIgnoreCase(list, state)) {
			        	return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
			        }
					if(tokens.length > 4) {
						List<String> subList = Arrays.asList("timeout","clients","login");
					    if(!Utils.containsIgnoreCase(subList, tokens[4])) {
					    	return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
					    }
					    if(tokens.length > 6) {
					    	if(!Utils.containsIgnoreCase(subList, tokens[6])) {
					    		return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
						    }
					    }
					    if(tokens.length > 8) {
					    	if(!Utils.containsIgnoreCase(subList, tokens[8])) {
					    		return String.format(getApiString("invalidParameter",tokens[0],tokens[1]));
						    }
					    }
						// Check for timeout
						int timeoutIndex = Arrays.asList(tokens).indexOf("timeout");
						// Looks up each key by its first occurrence anywhere in the lowercased
						// tokens. A key as the last token leaves its value unset and is rejected
						// as incomplete by the required checks below.
						if(timeoutIndex > -1 && timeoutIndex+1 != tokens.length) {
							timeout = tokens[timeoutIndex+1];
						}
						// Check for clients
						int clientsIndex = Arrays.asList(tokens).indexOf("clients");
						if(clientsIndex > -1 && clientsIndex+1 != tokens.length) {
							// A clients value of "login" is not parsed here; the required checks
							// report it as incomplete instead. Any other value must be an integer
							// from 1 to 100, so "clients 0" and "clients abc" are each answered
							// with an invalid clients error.
							if(!tokens[clientsIndex+1].equals("login")) {
								try {
									clients = Integer.parseInt(tokens[clientsIndex+1]);
								} catch (NumberFormatException e) {
									CommonLogService.getInstance().logError(e.getMessage());
									return String.format("%s %s error [invalid clients '%s']", tokens[0], tokens[1], tokens[clientsIndex+1]);
								}
								if(clients < 1 || clients > 100) {
									return String.format("%s %s error [invalid clients '%s']", tokens[0], tokens[1], clients);
								}
							}
						}
						// Check for login
						int loginIndex = Arrays.asList(tokens).indexOf("login");
						// Login is read wherever its pair stands; without a value the pin stays
						// null and pinType stays NONE.
						if(loginIndex > -1 && loginIndex+1 < tokens.length) {
							String login = tokens[loginIndex+1];
							// "random" produces a four-digit pin padded with zeros, from 0000 to
							// 9999, drawn from SecureRandom. Any other value is used as a fixed
							// pin, already lowercased by the parse.
							if(login.equalsIgnoreCase("random")) {
								Random random = new SecureRandom();
								pin = String.format("%04d", random.nextInt(10000));
								pinType = PinType.RANDOM;
							}else {
								pinType = PinType.FIXED;
								pin = tokens[loginIndex+1];
							}
						}
						
						// Required checks
						if((timeoutIndex > -1 && (timeoutIndex+1 == tokens.length || (tokens[timeoutIndex+1].equals("") || tokens[timeoutIndex+1].equals("clients") || tokens[timeoutIndex+1].equals("login"))))
							|| (clientsIndex > -1 && (clientsIndex+1 == tokens.length || (tokens[clientsIndex+1].equals("") || tokens[clientsIndex+1].equals("login"))))
							|| (loginIndex > -1 && (loginIndex+1 == tokens.length || tokens[loginIndex+1].equals(""))) ) {
							return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
						}

					}
					
					// AppException from the service or the timeout conversion is turned into an
					// error reply instead of being thrown out of handle.
					try {
						Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().changeControlUIState(controlUIName, state, Utils.getInt(timeout), clients, pin, pinType);
						if(response.containsKey("success") && (Boolean)response.get("success")) {
							CommonLogService.getInstance().logInfo("ControlUI state changed successfully");
							return String.format("%s %s success", tokens[0], tokens[1]);
						}else {
							ErrorObject error = (ErrorObject)response.get("error");
							return String.format("%s %s error [%s]", tokens[0], tokens[1], error.getErrorMessage());
						}
					} catch (AppException e) {
						return String.format("%s %s error [%s]", tokens[0], tokens[1], e.getMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else if(command.toLowerCase().startsWith("get ui ")) {
				// A present, non-empty state counts as success. The timeout, clients and login
				// pairs are appended only when they have a value, for example "get ui enabled
				// timeout 30". The reply does not carry the word "success".
				tokens = parseCommand(command.toLowerCase());
				if (tokens.length > 2) {
					String controlUIName = tokens[2];
					Map<String,Object> response = CommonServiceManager.getInstance().getControlUIService().getControlUIState(controlUIName);
					if(response.containsKey("state") && !Utils.checkNullEmpty(response.get("state"))) {
						CommonLogService.getInstance().logInfo("ControlUI state : "+response.get("state"));
						String timeout = !Utils.checkNullEmpty(response.get("timeout"))?response.get("timeout").toString():"";
						String clients = !Utils.checkNullEmpty(response.get("clients"))?response.get("clients").toString():"";
						String login = !Utils.checkNullEmpty(response.get("login"))?response.get("login").toString():"";
						return tokens[0] +" "+ tokens[1] +" "+ response.get("state") + (!Utils.checkNullEmpty(timeout)?" timeout "+timeout:"") + (!Utils.checkNullEmpty(clients)?" clients "+clients:"") + (!Utils.checkNullEmpty(login)?" login "+login:"");
					}else {
						// Without a state, the response is expected to carry an ErrorObject under
						// "error".
						ErrorObject error = (ErrorObject)response.get("error");
						return String.format("%s %s error [%s]", tokens[0], tokens[1], error.getErrorMessage());
					}
				}else {
					return String.format("%s %s error [incomplete]", tokens[0], tokens[1]);
				}
			} else {
				return null;
			}
		} catch (DataException e) {
			// Builds the reply from tokens 0 and 1 of whichever branch was running, so each branch
			// assigns tokens before its first service call.
			return String.format("%s %s error [%s]", tokens[0], tokens[1], e.getMessage());
		}
	}
	
	/**
	 * Delegates to the one-argument handle with the stored command, so setCommand must have been
	 * called first.
	 */
	@Override
	public String handle() {
		return handle(this.command);
	}

}

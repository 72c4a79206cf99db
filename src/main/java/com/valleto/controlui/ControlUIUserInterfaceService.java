/*
 * Holds the live state of one control UI's buttons and pages, and turns button clicks into preset
 * runs, state flips, disable flags and page moves. pageMap maps page names to PageSettings, and
 * each PageSettings indexes Button objects by id, by case-insensitive name and by exclusive group.
 * Every id-based call first finds the page with getPageNameForButton. clickButton drives a click:
 * it may disable the button and its radio group, and hands off to clickNormalButton for ungrouped
 * buttons or clickExclusiveButton for grouped ones, where SPLIT senders keep their routed
 * receivers in connectedDecoders. It then applies function elements and images, moves currentPage
 * and previousPage, and re-enables. Outcomes come back as map flags such as empty, error and
 * decoderStatus, changes are followed by broadcastMessage, and getCurrentState assembles a
 * snapshot of all of it.
 */
package com.valleto.controlui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.valleto.common.helpers.Constants;
import com.valleto.common.services.CommonAbstractService;
import com.valleto.common.services.CommonServiceManager;
import com.valleto.common.util.Utils;
import com.valleto.controlui.domains.ButtonFunctionalType;
import com.valleto.controlui.domains.ButtonImageType;
import com.valleto.controlui.domains.ControlUIElementType;
import com.valleto.controlui.domains.ControlUiButtonImage;
import com.valleto.controlui.domains.ControlUiCurrentState;
import com.valleto.controlui.domains.ControlUiFunctionElement;
import com.valleto.controlui.domains.ErrorObject;
import com.valleto.controlui.domains.ImageSource;
import com.valleto.controlui.domains.RestControlUIElement;
import com.valleto.controlui.domains.RestControlUIObject;
import com.valleto.controlui.domains.RestControlUIPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Logging, preset checks, preset execution and broadcasting all go through commonServiceManager,
 * which comes from CommonAbstractService since it is not declared here.
 */
public class ControlUIUserInterfaceService extends CommonAbstractService {

	private String name;

	/**
	 * Stored only; getCurrentState copies it unchanged into every snapshot.
	 */
	private Long lastUpdated;
	
	/**
	 * Inner, non-static class, so each Button is tied to this service instance. It holds both the
	 * configuration of a button (presets, targets, images) and its runtime flags.
	 */
	public class Button {

		private String id;

		/**
		 * true means state1 and false means state2. Click handlers flip it, page moves and
		 * function-element choice read it, and getButtonState reports it as up or down.
		 */
		private boolean state1 = true;

		/**
		 * Reported in getCurrentState's disabledList. clickButton sets it before handling a call
		 * with enableButton false, and the handlers then treat a disabled toggling button as one
		 * whose state preset must run.
		 */
		private boolean disabled = false;

		/**
		 * For toggling buttons the preset is picked before the state flips, so preset1 runs when
		 * leaving state1 and preset2 when leaving state2; other types use preset1 only.
		 */
		private String preset1;

		private String preset2;

		/**
		 * Read only in clickNormalButton's MOMENTARY branch and run only when enableButton is
		 * false.
		 */
		private String presetOnRelease;

		/**
		 * A non-empty group sends clicks to clickExclusiveButton; that group name must then be a
		 * key of the page's exclusiveButtonsMap, because the group loops look it up without a null
		 * check.
		 */
		private String group;

		private String name;

		private String page;

		/**
		 * Page moves in clickButton accept either a key of pageMap or the special previous-page
		 * string tested there; any other value is ignored.
		 */
		private String goToPageState1;

		private String goToPageState2;
		
		/**
		 * Passed to executeSplitPresetCommands, as the source for a sender and as the target for a
		 * receiver, and stored as the value in a sender's connectedDecoders.
		 */
		private String device;
		
		/**
		 * For SPLIT buttons it is compared case-sensitively against "sender", "receiver" and
		 * "all_receiver" to choose the role in clickExclusiveButton.
		 */
		private String functionName;
	
		/**
		 * getCurrentState sends image1 in state1 and image2 in state2 unless imageType is
		 * ORIGINAL; updateButtonImage sets all three fields together.
		 */
		private String image1;
		
		private String image2;
		
		private ButtonImageType imageType;
		
		private ButtonFunctionalType functionalType;
		
		/**
		 * When non-null, a call to clickButton with enableButton false records an analytics event
		 * of this type, if the caller passes recordAnalyticsEvent.
		 */
		private String analyticsButtonType;

		public Button(String page) {
			this.setPage(page);
		}

		/**
		 * Set by changeState when the clicked button's own function elements disabled it.
		 * clickButton and releasedButton then leave the button disabled instead of re-enabling it,
		 * until setDisabled(false) clears this flag.
		 */
		private boolean selfDisabled = false;

		/**
		 * A second disabled flag, reported as buttonsDisabled. It is also raised alone while a
		 * preset runs and lowered afterwards, without touching disabled.
		 */
		private boolean btnDisabled = false;

		/**
		 * Changes applied to named buttons after a click; executeButtonFunctionality chooses
		 * between the two lists from the state the click left this button in.
		 */
		private List<ControlUiFunctionElement> state1FunctionElements = new ArrayList<>();
		private List<ControlUiFunctionElement> state2FunctionElements = new ArrayList<>();

		/**
		 * Used on SPLIT senders: maps each routed receiver's button id to its device. Rewritten by
		 * clickExclusiveButton and closeOrConnectAllPreviousConnection, which compares its size
		 * with the receiver count to set the all_receiver state.
		 */
		private Map<String,String> connectedDecoders= new HashMap<String,String>();
	
		/**
		 * Image updates for the buttons named in each entry, chosen by state the same way as the
		 * function element lists.
		 */
		private List<ControlUiButtonImage> state1BtnImages = new ArrayList<>();
		
		private List<ControlUiButtonImage> state2BtnImages = new ArrayList<>();
		
		public List<ControlUiButtonImage> getState1BtnImages() {
			return state1BtnImages;
		}

		public List<ControlUiButtonImage> getState2BtnImages() {
			return state2BtnImages;
		}

		public void setState1BtnImages(List<ControlUiButtonImage> state1btnImages) {
			state1BtnImages = state1btnImages;
		}

		public void setState2BtnImages(List<ControlUiButtonImage> state2btnImages) {
			state2BtnImages = state2btnImages;
		}

		public boolean isState1() {
			return state1;
		}

		public void setState1(boolean state1) {
			this.state1 = state1;
		}

		public String getPreset1() {
			return preset1;
		}

		public void setPreset1(String preset1) {
			this.preset1 = preset1;
		}

		public String getPreset2() {
			return preset2;
		}

		public void setPreset2(String preset2) {
			this.preset2 = preset2;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getGroup() {
			return group;
		}

		public void setGroup(String group) {
			this.group = group;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public boolean isDisabled() {
			return disabled;
		}

		/**
		 * Enabling also clears selfDisabled, so disableButton(id, false) and every other path
		 * through setDisabled(false) wipe that mark; disabling leaves selfDisabled as it was.
		 */
		public void setDisabled(boolean disabled) {
			if(!disabled) {
				setSelfDisabled(false);
			}
			this.disabled = disabled;
		}

		public ButtonImageType getImageType() {
			return imageType;
		}

		public void setImageType(ButtonImageType imageType) {
			this.imageType = imageType;
		}

		public String getPage() {
			return page;
		}

		public void setPage(String page) {
			this.page = page;
		}

		public String getGoToPageState1() {
			return goToPageState1;
		}

		public void setGoToPageState1(String goToPageState1) {
			this.goToPageState1 = goToPageState1;
		}

		public String getGoToPageState2() {
			return goToPageState2;
		}

		public void setGoToPageState2(String goToPageState2) {
			this.goToPageState2 = goToPageState2;
		}

		public boolean isSelfDisabled() {
			return selfDisabled;
		}

		public void setSelfDisabled(boolean selfDisabled) {
			this.selfDisabled = selfDisabled;
		}

		public boolean isBtnDisabled() {
			return btnDisabled;
		}

		public void setBtnDisabled(boolean btnDisabled) {
			this.btnDisabled = btnDisabled;
		}

		public String getDevice() {
			return device;
		}

		public void setDevice(String device) {
			this.device = device;
		}

		public String getFunctionName() {
			return functionName;
		}

		public void setFunctionName(String functionName) {
			this.functionName = functionName;
		}

		public ButtonFunctionalType getFunctionalType() {
			return functionalType;
		}

		public void setFunctionalType(ButtonFunctionalType functionalType) {
			this.functionalType = functionalType;
		}

		public Map<String, String> getConnectedDecoders() {
			return connectedDecoders;
		}

		public void setConnectedDecoders(Map<String, String> connectedDecoders) {
			this.connectedDecoders = connectedDecoders;
		}
		

		public String getAnalyticsButtonType() {
			return analyticsButtonType;
		}

		public void setAnalyticsButtonType(String analyticsButtonType) {
			this.analyticsButtonType = analyticsButtonType;
		}

		public List<ControlUiFunctionElement> getState2FunctionElements() {
			return state2FunctionElements;
		}

		public void setState2FunctionElements(List<ControlUiFunctionElement> state2FunctionElements) {
			this.state2FunctionElements = state2FunctionElements;
		}

		public List<ControlUiFunctionElement> getState1FunctionElements() {
			return state1FunctionElements;
		}

		public void setState1FunctionElements(List<ControlUiFunctionElement> state1FunctionElements) {
			this.state1FunctionElements = state1FunctionElements;
		}

		public String getImage1() {
			return image1;
		}

		public void setImage1(String image1) {
			this.image1 = image1;
		}

		public String getImage2() {
			return image2;
		}

		public void setImage2(String image2) {
			this.image2 = image2;
		}

		public String getPresetOnRelease() {
			return presetOnRelease;
		}

		public void setPresetOnRelease(String presetOnRelease) {
			this.presetOnRelease = presetOnRelease;
		}
	}

	/**
	 * Three indexes over one page's buttons: by id, by name and by exclusive group.
	 */
	public class PageSettings {

		// key ->button id, value-> button
		private Map<String, Button> buttonMap = new HashMap<String, Button>();

		/**
		 * CASE_INSENSITIVE_ORDER makes lookups by name from function elements, button images and
		 * disableButtonByName ignore case. "Main" and "main" share one key.
		 */
		private Map<String, String> nameIdMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

		// key ->group name, value-> list of buttons belonging to this group
		private Map<String, List<Button>> exclusiveButtonsMap = new HashMap<String, List<Button>>();

		public Map<String, Button> getButtonMap() {
			return buttonMap;
		}

		public void setButtonMap(Map<String, Button> buttonMap) {
			this.buttonMap = buttonMap;
		}

		public Map<String, List<Button>> getExclusiveButtonsMap() {
			return exclusiveButtonsMap;
		}

		public void setExclusiveButtonsMap(Map<String, List<Button>> exclusiveButtonsMap) {
			this.exclusiveButtonsMap = exclusiveButtonsMap;
		}

		public Map<String, String> getNameIdMap() {
			return nameIdMap;
		}

		public void setNameIdMap(Map<String, String> nameIdMap) {
			this.nameIdMap = nameIdMap;
		}

		@Override
		public String toString() {
			// Prints buttonMap only; the name and group indexes are left out.
			return "PageSettings [\nbuttonMap=" + getButtonMap()+ "]";
		}

	}

	// name-> { name of the page, pagesettings }
	private Map<String, PageSettings> pageMap = new HashMap<String, PageSettings>();

	/**
	 * clickButton moves this when a go-to target applies; getCurrentState reports it.
	 */
	private String currentPage;

	/**
	 * Target of the previous-page string. While checkNullEmpty reports it empty, such a move stays
	 * on the current page.
	 */
	private String previousPage = "";

	/**
	 * The REST form of the UI. getCurrentState reads label text and colour, visibility and
	 * per-state button text from it, and skips it when checkNullEmpty says it is absent.
	 */
	private RestControlUIObject object;

	private Map<String, Object> allowedDevicesDetails = new HashMap<String, Object>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ControlUIUserInterfaceService() {
	}

	@JsonIgnore
	public ControlUiCurrentState getCurrentState() {

		ControlUiCurrentState currentState = new ControlUiCurrentState();

		List<String> disabledList = new ArrayList<String>();

		List<String> buttonsDisabled = new ArrayList<String>();

		Map<String, String> statesMap = new HashMap<String, String>();

		Map<String, ImageSource> imageMap = new HashMap<String, ImageSource>();

		Map<String, String> textMap = new HashMap<String, String>();
		
		Map<String, String> colorMap = new HashMap<String, String>();

		Map<String, Boolean> visibilityMap = new HashMap<String, Boolean>();
			
		// Ids from all pages go into flat maps, so an id present on two pages keeps the entry of
		// whichever page HashMap iteration visits last.
		for (Map.Entry<String, PageSettings> pageEntry : getPageMap().entrySet()) {

			for (Map.Entry<String, Button> entry : pageEntry.getValue().getButtonMap().entrySet()) {
				if (entry.getValue().isDisabled()) {
					disabledList.add(entry.getKey());
				}
				if (entry.getValue().isBtnDisabled()) {
					buttonsDisabled.add(entry.getKey());
				}
				// ORIGINAL sends no image entry and only logs. Otherwise the image of the current
				// state is sent, which is null when only the other state's image is set.
				if(entry.getValue().getImageType()!=null && entry.getValue().getImageType().equals(ButtonImageType.ORIGINAL)) {
					commonServiceManager.getLogService().logInfo("Setting btn image to original for button : "+entry.getKey());
				}else if(entry.getValue().getImage1()!=null || entry.getValue().getImage2() !=null) {
					imageMap.put(entry.getKey(), new ImageSource(entry.getValue().getImageType(),entry.getValue().isState1()?entry.getValue().getImage1():entry.getValue().getImage2()));
	
				}
					
				statesMap.put(entry.getKey(), entry.getValue().isState1() ? "state1" : "state2");

			}
		}
		
		RestControlUIObject uiObject = getObject();
		
		if(!Utils.checkNullEmpty(uiObject)) {
    	   
           Map<String, RestControlUIPage> pageMap = uiObject.getPages();
           for(String key : pageMap.keySet()) {
        	   RestControlUIPage controlUIPage = pageMap.get(key);
              List<RestControlUIElement> controlUIElements = controlUIPage.getList();
           
              controlUIElements.forEach(controlUIElement -> {
            	  // Visibility is sent for IMAGE and LABEL elements only, keyed by element id.
            	  if(controlUIElement.getType().equals(ControlUIElementType.IMAGE) || 
            			  controlUIElement.getType().equals(ControlUIElementType.LABEL)) {
            		  visibilityMap.put(controlUIElement.getId(), controlUIElement.isVisibility());
            	  }
            	  
            	  // Labels always use their state1 colour and text; they have no state tracking
            	  // here.
            	  if(controlUIElement.getType().equals(ControlUIElementType.LABEL)) {
            		  colorMap.put(controlUIElement.getId(),controlUIElement.getState1().getColor());
            		  textMap.put(controlUIElement.getId(),controlUIElement.getState1().getText());
            	  }
            	  
            	  // Button text is matched by element id against button ids from statesMap. For
            	  // example, a button whose statesMap entry is "state2" gets its element's state2
            	  // text; elements with no matching button get no text.
            	  if(controlUIElement.getType().equals(ControlUIElementType.BUTTON)) {
            		  if(statesMap.containsKey(controlUIElement.getId())) {
            		 
            		  textMap.put(controlUIElement.getId(),statesMap.get(controlUIElement.getId()).equalsIgnoreCase("state1")?
            				  controlUIElement.getState1().getText():controlUIElement.getState2().getText());
            		  }
            	  }
            	  
              });
            
           }
    	   
        } 

		currentState.setCurrentPage(getCurrentPage());

		currentState.setDisabledList(disabledList);

		currentState.setButtonsDisabled(buttonsDisabled);

		currentState.setStatesMap(statesMap);

		currentState.setImageMap(imageMap);

		currentState.setTextMap(textMap);

		currentState.setColorMap(colorMap);
		
		currentState.setVisibilityMap(visibilityMap);

		currentState.setLastUpdated(lastUpdated);

		return currentState;
	}

	/**
	 * Handles a button that has a group. It first picks the preset and new state by role, then
	 * resets the other group members, then runs presets and updates sender routing for SPLIT
	 * buttons, or runs a plain preset for other types. It reports empty, error or decoderStatus in
	 * map and ends with a broadcast.
	 */
	public void clickExclusiveButton(String id, Map<String, Object> map, boolean enableButton) {

		// Expects an id that some page holds, as clickButton checks first; the page lookup itself
		// is not null-guarded.
		if (getPageMap().get(this.getPageNameForButton(id)).getButtonMap().containsKey(id)) {

			Button clickedButton = getPageMap().get(this.getPageNameForButton(id)).getButtonMap().get(id);

			// Stays "" unless a branch picks a preset, and "" leads to the empty flag further
			// down.
			String preset = "";
			// This is the negation of "SPLIT receiver", so every button except a SPLIT receiver
			// enters this branch, and receivers go to the else.
			if (Utils.checkNullEmpty(clickedButton.getFunctionalType()) || clickedButton.getFunctionalType() != ButtonFunctionalType.SPLIT
					|| Utils.checkNullEmpty(clickedButton.getFunctionName()) || !clickedButton.getFunctionName().equals("receiver")) {
				if (clickedButton.getFunctionalType() != null && clickedButton.getFunctionalType() == ButtonFunctionalType.SPLIT
						&& !Utils.checkNullEmpty(clickedButton.getFunctionName()) && clickedButton.getFunctionName().equals("all_receiver")) {
					// Example: via clickButton on a release the all_receiver is disabled; in
					// state1 it picks preset1 and flips to state2. A call with enableButton true
					// picks the same preset but keeps the state.
					if (clickedButton.isDisabled() || enableButton) {
						preset = clickedButton.isState1() ? clickedButton.getPreset1() : clickedButton.getPreset2();
					}

					clickedButton.setState1(enableButton ? clickedButton.isState1() : !clickedButton.isState1());
				} else if (clickedButton.getFunctionalType() != null && clickedButton.getFunctionalType() == ButtonFunctionalType.SPLIT
						&& !Utils.checkNullEmpty(clickedButton.getFunctionName()) && clickedButton.getFunctionName().equals("sender")) {
						// A sender's state is settled in the group loop below, not here.
						preset = clickedButton.getPreset1();
				}else {
				
				// Every other grouped button (radio toggles, SPLIT with an empty name, untyped
				// ones) always ends in state2 and runs preset1.
				clickedButton.setState1(false);

				preset = clickedButton.getPreset1();
				
				}
			} else {
				// Receivers toggle the same way as the all_receiver above.
				if (clickedButton.isDisabled() || enableButton) {
					preset = clickedButton.isState1() ? clickedButton.getPreset1() : clickedButton.getPreset2();
				}

				clickedButton.setState1(enableButton ? clickedButton.isState1() : !clickedButton.isState1());

			}

			// reset the other buttons of the group
			String group = clickedButton.getGroup();
			// Set to the sender that was selected (state2) before this click, if a different
			// sender is now clicked; closeOrConnectAllPreviousConnection uses it to decide between
			// moving and connecting receivers.
			Button oldClickedEncoder = null;
			// True when the clicked sender was already in state2, so no rerouting is needed.
			Boolean repeatClickedEncoder=false;
			if (!Utils.checkNullEmpty(group)) {

				for (Button button : getPageMap().get(this.getPageNameForButton(id)).getExclusiveButtonsMap()
						.get(group)) {
					
					
					// The clicked button must be in its own group list, or the sender branch for
					// it below never runs and a newly clicked sender stays in state1.
					if (!button.equals(clickedButton)) {
						// Selecting a sender puts every other sender back in state1, which keeps
						// at most one sender in state2 per group.
						if (!Utils.checkNullEmpty(clickedButton.getFunctionalType())
								&& clickedButton.getFunctionalType() == ButtonFunctionalType.SPLIT
								&& !Utils.checkNullEmpty(clickedButton.getFunctionName()) && clickedButton.getFunctionName().equals("sender")
								&& !Utils.checkNullEmpty(button.getFunctionalType())
								&& button.getFunctionalType() == ButtonFunctionalType.SPLIT
								&& !Utils.checkNullEmpty(button.getFunctionName())
								&& button.getFunctionName().equals("sender")) {

							    if(!button.isState1()) {
							    	oldClickedEncoder = button;
							    }
								button.setState1(true);
							

						}else if(!Utils.checkNullEmpty(clickedButton.getFunctionalType())
								&& clickedButton.getFunctionalType() == ButtonFunctionalType.RADIO_TOGGLE && !Utils.checkNullEmpty(button.getFunctionalType())
								&& button.getFunctionalType() == ButtonFunctionalType.RADIO_TOGGLE) {
							// Only when both buttons are RADIO_TOGGLE do the others return to
							// state1; members of other types keep their state.
							button.setState1(true);
						}
					} else if (!Utils.checkNullEmpty(clickedButton.getFunctionalType())
							&& clickedButton.getFunctionalType() == ButtonFunctionalType.SPLIT
							&& !Utils.checkNullEmpty(clickedButton.getFunctionName()) && clickedButton.getFunctionName().equals("sender")) {
						
						// a sender that is already selected was clicked again
						 if(!button.isState1()) {
							 repeatClickedEncoder=true;
						 }else {
							// A sender in state1 becomes selected here, since the branch above
							// left sender states alone.
							clickedButton.setState1(false); 
						 }
						
					}
				}

			}
			
			
			// Sender and receiver follow-up; the all_receiver and plain grouped buttons are
			// handled in the later branches.
			if (clickedButton.getFunctionalType() != null && clickedButton.getFunctionalType() == ButtonFunctionalType.SPLIT
					&& !Utils.checkNullEmpty(clickedButton.getFunctionName()) && !clickedButton.getFunctionName().equals("all_receiver")) {
				
				if (clickedButton.getFunctionName().equals("sender")) {
					if (!repeatClickedEncoder) {
						closeOrConnectAllPreviousConnection(id, oldClickedEncoder, clickedButton, map);
					} else {
						// Reselecting the sender that is already selected leaves routing unchanged
						// and only reports empty.
						map.put("empty", true);
					}
				} else if (clickedButton.getFunctionName().equals("receiver")) {
					List<Button> allReceiverButtons = getSplitButtonsInGroup(id, group, "all_receiver");
					List<Button> buttons = getSplitButtonsInGroup(id, group, "receiver");
					
					// The set holds one value when all receivers share a state. Example: receivers
					// in state2, state2, state1 give {false, true}, size 2, so the all_receiver is
					// set to state1; three in state2 give {false}, so it goes to state2.
					Set<Boolean> receiverStates = new HashSet<Boolean>();
							buttons.forEach(button -> {
								receiverStates.add(button.state1);
							});
				
					try {
						// The selected sender is the one in state2; with none selected, nothing is
						// routed and only empty is reported.
						Button clickedEncoder = getClickedEncoder(id, clickedButton.getGroup());
						if (!Utils.checkNullEmpty(allReceiverButtons)){
							if(receiverStates.size() == 1) {
								if(receiverStates.iterator().hasNext()) {
									allReceiverButtons.get(0).setState1(receiverStates.iterator().next());
								}
								
							}else {
								allReceiverButtons.get(0).setState1(true);
							}
						}
						if (!Utils.checkNullEmpty(clickedEncoder)) {

							if (!Utils.checkNullEmpty(preset)){
								clickedButton.setBtnDisabled(true);
								// A second broadcast is scheduled LONG_DELAY after this point on a
								// new Timer, besides the immediate one at the end of the click.
								new Timer().schedule(
										new TimerTask() {
											@Override
											public void run() {
												commonServiceManager.getControlUIExecutionService().broadcastMessage();
											}
										}, Constants.LONG_DELAY 
								);
								// The preset is classified before it runs; empty or delay-only
								// presets still run but set the empty flag.
								String presetEmptyOrOnlyDelay=commonServiceManager.getCommonPresetsService().checkPresetEmptyOrOnlyDelayCommand(preset);
								if(Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"emptyPreset") || Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"onlyDelayPreset")) {
									map.put("empty", true);
								}
								commonServiceManager.getControlUIExecutionService()
										.executeSplitPresetCommands(preset, clickedEncoder.getDevice(), clickedButton.getDevice(),
												clickedButton.getName(), map);	
								// Reached only if the run did not throw; on an exception
								// btnDisabled stays set and the catch reports error.
								clickedButton.setBtnDisabled(false);
							}else {
								// With no preset to run, the all_receiver state is still synced
								// with the receivers and empty is reported.
								if(!allReceiverButtons.isEmpty()) {
									if(receiverStates.size() == 1) {
										allReceiverButtons.get(0).setState1(receiverStates.iterator().next());
									}else {
										allReceiverButtons.get(0).setState1(true);
									}
									
								}
								
								map.put("empty", true);	
							}
							

							// The receiver is now in state2, so it is routed to the selected
							// sender.
							if (!clickedButton.state1) {

								// Removal scans every sender on the receiver's page, not just this
								// group, so a receiver stays in at most one sender's
								// connectedDecoders on that page.
								for (Map.Entry<String, Button> entry : getPageMap().get(this.getPageNameForButton(id))
										.getButtonMap().entrySet()) {

									Button encoder = entry.getValue();

									if (Utils.checkEqualsIgnoreNull(encoder.getFunctionalType(),
											ButtonFunctionalType.SPLIT)
											&& Utils.checkEqualsIgnoreNull(encoder.getFunctionName(), "sender")
											&& encoder.getConnectedDecoders().containsKey(id)) {
										encoder.getConnectedDecoders().remove(id);
									}
								}
								clickedEncoder.getConnectedDecoders().put(id, clickedButton.getDevice());

							} else {
								// A receiver back in state1 is only removed from the selected
								// sender.
								clickedEncoder.getConnectedDecoders().remove(id);
							}
						} else {
							map.put("empty", true);	
						}
					} catch (Exception e) {
						commonServiceManager.getLogService().logError("Exception in executing dynamic preset " + preset,
								e);
						// Lookups, state sync and preset runs all land here; states already
						// changed before the exception keep their new values.
						map.put("error", true);
					}
				}
			} else if (clickedButton.getFunctionalType() != null && clickedButton.getFunctionalType() == ButtonFunctionalType.SPLIT
					&& !Utils.checkNullEmpty(clickedButton.getFunctionName()) && clickedButton.getFunctionName().equals("all_receiver")) {

				// With no preset of its own for this state, the all_receiver drives each receiver
				// one by one with that receiver's own preset.
				if (Utils.checkNullEmpty(preset)) {
					List<Button> buttons = getSplitButtonsInGroup(id, group, "receiver");

					clickedButton.setBtnDisabled(true);

					Button clickedEncoder = getClickedEncoder(id, clickedButton.getGroup());

					 Map<String, Boolean> decoderStatus = new HashMap<String, Boolean>();
					 
					for (int i = 0; i < buttons.size(); i++) {
	
						// clickedButton.state1 has already been flipped above. A receiver moving to state2
						// runs its preset1; one moving back to state1 runs its preset2.
						if (!clickedButton.state1) {
							preset = buttons.get(i).getPreset1();
						} else {
							preset = buttons.get(i).getPreset2();
						}
						
						
						
						// Receivers already matching the all_receiver are skipped, so no preset
						// reruns for them.
						if (clickedButton.state1 != buttons.get(i).state1) {
						
							try {

								if(clickedButton.state1) {
									buttons.get(i).setState1(true);
								}else {
									buttons.get(i).setState1(false);
								}

								if (!Utils.checkNullEmpty(clickedEncoder)) {
									
									// Example: the all_receiver goes to state2 and receiver R is
									// in state1, so R moves to state2 and runs its preset1 from
									// the selected sender's device to R's device.
									if(!Utils.checkNullEmpty(preset)){
										
									    buttons.get(i).setBtnDisabled(true);
									    
									    
										new Timer().schedule(
												new TimerTask() {
													@Override
													public void run() {
														commonServiceManager.getControlUIExecutionService().broadcastMessage();
													}
												}, Constants.LONG_DELAY 
										);
								
										String presetEmptyOrOnlyDelay=commonServiceManager.getCommonPresetsService().checkPresetEmptyOrOnlyDelayCommand(preset);
										
										if(Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"emptyPreset") || Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"onlyDelayPreset")) {
											map.put("empty", true);
										}
										
									
										// decoderStatus keeps the boolean returned for each
										// receiver id, reported under decoderStatus.
										decoderStatus.put(buttons.get(i).getId(), commonServiceManager.getControlUIExecutionService()
												.executeSplitPresetCommands(preset, clickedEncoder.getDevice(),
														buttons.get(i).getDevice(), buttons.get(i).getName(),
														map));	
										buttons.get(i).setBtnDisabled(false);

									}else {
										map.put("empty", true);	
									}

									// The same routing rule as for a single receiver: state2
									// connects it to the selected sender, state1 removes it.
									if (!clickedButton.state1) {

										for (Map.Entry<String, Button> entry : getPageMap().get(
												this.getPageNameForButton(buttons.get(i).id)).getButtonMap()
												.entrySet()) {

											Button encoder = entry.getValue();

											if (Utils.checkEqualsIgnoreNull(encoder.getFunctionalType(),
													ButtonFunctionalType.SPLIT)
													&& Utils.checkEqualsIgnoreNull(encoder.getFunctionName(), "sender")
													&& encoder.getConnectedDecoders().containsKey(buttons.get(i).id)) {
												encoder.getConnectedDecoders().remove(buttons.get(i).id);
											}
										}
										clickedEncoder.getConnectedDecoders().put(buttons.get(i).id, buttons.get(i).getDevice());

									} else {
										clickedEncoder.getConnectedDecoders().remove(buttons.get(i).id);
									}
								} else {
									map.put("empty", true);	
								}
							} catch (Exception e) {
								commonServiceManager.getLogService().logError(
										"Exception in executing dynamic preset " + preset, e);
								map.put("error", true);
							}

						}
							
						// Runs after every receiver, so the all_receiver is re-enabled even when
						// buttons is empty.
						clickedButton.setBtnDisabled(false);
					}
					map.put("decoderStatus", decoderStatus);
					
				} else {
					// The all_receiver has its own preset: it runs once for the selected sender
					// with a null receiver device, and then receiver states and routing are
					// updated without running receiver presets.
					List<Button> encoderSplitButtons = getSplitButtonsInGroup(id, group, "sender");
					List<Button> buttons = getSplitButtonsInGroup(id, group, "receiver");

					clickedButton.setBtnDisabled(true);

					Button clickedEncoder = getClickedEncoder(id, clickedButton.getGroup());
					if (!Utils.checkNullEmpty(clickedEncoder)) {
						if(!Utils.checkNullEmpty(preset)) {
							new Timer().schedule(
									new TimerTask() {
										@Override
										public void run() {
											commonServiceManager.getControlUIExecutionService().broadcastMessage();
										}
									}, Constants.LONG_DELAY 
							);
					
							String presetEmptyOrOnlyDelay=commonServiceManager.getCommonPresetsService().checkPresetEmptyOrOnlyDelayCommand(preset);
							
							if(Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"emptyPreset") || Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"onlyDelayPreset")) {
								map.put("empty", true);
							}
							// A null receiver device means this one preset covers every receiver.
							commonServiceManager.getControlUIExecutionService().executeSplitPresetCommands(preset,
									clickedEncoder.getDevice(), null, clickedButton.getName(), map);
					}else {
						map.put("empty", true);
					}
					}

					// Routing is rewritten first and the state copied after it, and the state is
					// copied even when no sender is selected.
					for (int i = 0; i < buttons.size(); i++) {
						try {

							if (!Utils.checkNullEmpty(clickedEncoder)) {

								if (!clickedButton.state1) {

									for (Map.Entry<String, Button> entry : getPageMap().get(
											this.getPageNameForButton(buttons.get(i).id)).getButtonMap()
											.entrySet()) {

										Button encoder = entry.getValue();

										if (Utils.checkEqualsIgnoreNull(encoder.getFunctionalType(),
												ButtonFunctionalType.SPLIT)
												&& Utils.checkEqualsIgnoreNull(encoder.getFunctionName(), "sender")
												&& encoder.getConnectedDecoders().containsKey(buttons.get(i).id)) {
											encoder.getConnectedDecoders().remove(buttons.get(i).id);
										}
									}
									clickedEncoder.getConnectedDecoders().put(buttons.get(i).id, buttons.get(i).getDevice());

								} else {
									clickedEncoder.getConnectedDecoders().remove(buttons.get(i).id);
								}
							} else {
								map.put("empty", true);
							}
						} catch (Exception e) {
							commonServiceManager.getLogService().logError(
									"Exception in executing dynamic preset " + preset, e);
						
						}
						
						if(clickedButton.state1) {
							buttons.get(i).setState1(true);
						}else {
							buttons.get(i).setState1(false);
						}
				
					}
					clickedButton.setBtnDisabled(false);
					
					
					
					// Every sender whose name differs from the selected one loses all its
					// connections, whichever way the all_receiver switched; with no sender
					// selected, nothing is cleared.
					if (!Utils.checkNullEmpty(clickedEncoder)) {		
					for (int i = 0; i < encoderSplitButtons.size(); i++) {
						if (!Utils.checkEquals(encoderSplitButtons.get(i).name, clickedEncoder.getName())) {
							encoderSplitButtons.get(i).setConnectedDecoders(new HashMap<String, String>());
						}
					}
					}

				}
			
			} else {
				
				// Plain grouped buttons, such as radio toggles, run their preset with
				// executePresetCommands, which takes no devices.
				if (!Utils.checkNullEmpty(preset)) {
					try {
						commonServiceManager.getLogService().logInfo("Executing preset " + preset);
						clickedButton.setBtnDisabled(true);
						new Timer().schedule(
								new TimerTask() {
									@Override
									public void run() {
										commonServiceManager.getControlUIExecutionService().broadcastMessage();
									}
								}, Constants.LONG_DELAY
						);
						// The classification is taken before the run, while the empty flag is set
						// only after a run that did not throw.
						String presetEmptyOrOnlyDelay=commonServiceManager.getCommonPresetsService().checkPresetEmptyOrOnlyDelayCommand(preset);
						commonServiceManager.getControlUIExecutionService().executePresetCommands(preset, clickedButton.getName(), map);
				
						clickedButton.setBtnDisabled(false);
						
						if(Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"emptyPreset") || Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"onlyDelayPreset")) {
							map.put("empty", true);
						}
					} catch (Exception e) {
						commonServiceManager.getLogService().logError("Exception in executing dynamic preset " + preset,
								e);
						map.put("error", true);
					}
				} else {
					map.put("empty", true);
				}
			}
			
			// The final broadcast follows every path except an unknown id.
			commonServiceManager.getControlUIExecutionService().broadcastMessage();
			
		} else {
			commonServiceManager.getLogService().logError("Button " + id + " not found  for " + this.name);
		}
	}

	public Map<String, PageSettings> getPageMap() {
		return pageMap;
	}

	public void setPageMap(Map<String, PageSettings> pageMap) {
		this.pageMap = pageMap;
	}


	/**
	 * Handles buttons with no group. A TOGGLE runs the preset of its current state and flips
	 * unless enableButton is true. A MOMENTARY runs preset1 when enableButton is true and
	 * presetOnRelease when it is false. Other types pick preset1. Results go into map as empty or
	 * error.
	 */
	public void clickNormalButton(String id, Map<String, Object> map, boolean enableButton) {

		if (getPageMap().get(this.getPageNameForButton(id)).getButtonMap().containsKey(id)) {

			Button button = getPageMap().get(this.getPageNameForButton(id)).getButtonMap().get(id);

			String preset = "";
			String presetOnRelease="";
		
			if(button.getFunctionalType() == ButtonFunctionalType.TOGGLE) {
				if(button.isDisabled() || enableButton) {
					// Example: a TOGGLE in state2, disabled by clickButton before a release, picks
					// preset2 and then moves to state1.
					preset = button.isState1() ? button.getPreset1() : button.getPreset2();
				}
				
				button.setState1(enableButton?button.isState1():!button.isState1());
			
			}else if(button.getFunctionalType() == ButtonFunctionalType.MOMENTARY) {
				if(enableButton) {
					preset = button.getPreset1();
				}else {
					presetOnRelease = button.getPresetOnRelease();
				}
			}else {
				preset = button.getPreset1();
			}

			// A preset runs only on an enable call or for a disabled button; clickButton disables
			// the button before a call with enableButton false, so both paths qualify.
			if ((button.isDisabled() || enableButton) && !Utils.checkNullEmpty(preset)) {
				try {
					commonServiceManager.getLogService().logInfo("Executing preset " + preset);
					// A daemon timer that cancels itself after its single broadcast, so its thread
					// ends; the other schedules in this class use plain Timers without cancel.
					Timer timer = new Timer(true);
					timer.schedule(
							new TimerTask() {
								@Override
								public void run() {
									commonServiceManager.getControlUIExecutionService().broadcastMessage();
									timer.cancel();
								}
							}, Constants.LONG_DELAY
					);
					String presetEmptyOrOnlyDelay=commonServiceManager.getCommonPresetsService().checkPresetEmptyOrOnlyDelayCommand(preset);
					commonServiceManager.getControlUIExecutionService().executePresetCommands(preset, button.getName(), map);
					if(Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"emptyPreset") || Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"onlyDelayPreset")) {
						map.put("empty", true);
					}
				} catch (Exception e) {
					commonServiceManager.getLogService().logError("Exception in executing dynamic preset " + preset, e);
					map.put("error", true); 
				}
			} else if(button.getFunctionalType() == ButtonFunctionalType.MOMENTARY && enableButton || button.getFunctionalType() == ButtonFunctionalType.TOGGLE || button.getFunctionalType() == ButtonFunctionalType.REPEAT || button.getFunctionalType() == ButtonFunctionalType.QR_CODE){

				// Nothing ran here. Because && binds tighter than ||, the test is (MOMENTARY and
				// enableButton) or TOGGLE or REPEAT or QR_CODE, so a MOMENTARY call with
				// enableButton false skips it and is settled by the block below.
				map.put("empty", true);
			}
			
			// Example: a MOMENTARY press with enableButton true runs preset1 above; the later call
			// with enableButton false runs presetOnRelease here, or reports empty if it has none.
			if(!enableButton) {
				if(!Utils.checkNullEmpty(presetOnRelease)) {
					try {
						commonServiceManager.getLogService().logInfo("Executing preset on release " + presetOnRelease);
						button.setBtnDisabled(true);
						new Timer().schedule(
								new TimerTask() {
									@Override
									public void run() {
										commonServiceManager.getControlUIExecutionService().broadcastMessage();
									}
								}, Constants.LONG_DELAY
						);
						String presetEmptyOrOnlyDelay=commonServiceManager.getCommonPresetsService().checkPresetEmptyOrOnlyDelayCommand(presetOnRelease);
						commonServiceManager.getControlUIExecutionService().executePresetCommands(presetOnRelease, button.getName(), map);
						if(Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"emptyPreset") || Utils.checkEqualsIgnoreNull(presetEmptyOrOnlyDelay,"onlyDelayPreset")) {
							map.put("empty", true);
						}
					}catch (Exception e) {
						commonServiceManager.getLogService().logError("Exception in executing dynamic preset on release " + presetOnRelease, e);
						map.put("error", true); 
					}
				}else if(button.getFunctionalType() == ButtonFunctionalType.MOMENTARY) {
					map.put("empty", true);
				}
			}
			
		} else {
			commonServiceManager.getLogService().logError("Button " + id + " not found  for " + this.name);
		}

	}

	/**
	 * Linear scan over pages; it returns the first page in HashMap order whose buttonMap holds the
	 * id, or null when none does.
	 */
	public String getPageNameForButton(String id) {

		for (Map.Entry<String, PageSettings> pageEntry : getPageMap().entrySet()) {

			if (pageEntry.getValue().getButtonMap().containsKey(id)) {
				return pageEntry.getKey();
			}
		}
		return null;
	}

	/**
	 * Entry point for one click. The order matters: disable, handle the click, apply function
	 * elements, move pages, re-enable, record analytics, broadcast, then re-enable the radio
	 * group. The returned map carries the handlers' flags; an exception is logged and the map is
	 * returned as filled so far.
	 */
	public Map<String, Object> clickButton(String uiName,String id, boolean enableButton,String ipAddress,boolean recordAnalyticsEvent) {

		Map<String, Object> map = new HashMap<String, Object>();
        
		try {
			String pageName = this.getPageNameForButton(id);
			
			if (!Utils.checkNullEmpty(pageName) && getPageMap().get(pageName).getButtonMap().containsKey(id)) {
             
				Button button = getPageMap().get(pageName).getButtonMap().get(id);
				// For RADIO_TOGGLE buttons, every element the control UI service lists for this
				// group is disabled on this page while the click is handled.
				disableAllButtonsFromGroup(true,uiName,pageName,button);
				if(!enableButton) {
					// Marking the button disabled makes the handlers treat it as one whose state
					// preset must run.
					disableButton(id, !enableButton);
				}
				
				// An empty group means ordinary handling; any group name routes the button to the
				// exclusive logic.
				if (Utils.checkNullEmpty(button.getGroup())) {
					clickNormalButton(id, map, enableButton);

				} else {
					clickExclusiveButton(id, map, enableButton);

				}
				
				// Runs after the handlers, so the function elements and images are chosen from the
				// state the click produced.
				executeButtonFunctionality(button);

				boolean isPreviousPageSet = false;

				// The state1 target applies in two cases, both read after the click. The first is
				// a call with enableButton false on a non-REPEAT button still in state1. The
				// second is a button now in state2 that is TOGGLE, RADIO_TOGGLE or a SPLIT
				// receiver. Example: a TOGGLE flipped to state2 moves to goToPageState1.
				if (!Utils.checkNullEmpty(button.getGoToPageState1())
						&& (pageMap.containsKey(button.getGoToPageState1())
								|| Utils.checkEqualsIgnoreNullAndCase(button.getGoToPageState1(), "1729previousPage1729"))
						&& ((!enableButton && button.isState1() &&  button.getFunctionalType() != ButtonFunctionalType.REPEAT)
								|| (!button.isState1() && ( button.getFunctionalType() == ButtonFunctionalType.TOGGLE || button.getFunctionalType() == ButtonFunctionalType.RADIO_TOGGLE || ((button.getFunctionalType() == ButtonFunctionalType.SPLIT)
										&& button.getFunctionName().equals("receiver")))))) {
					isPreviousPageSet = true;
					String currentPage = getCurrentPage();
					// The previous-page string swaps back to previousPage; while that is empty,
					// the page stays.
					if (Utils.checkEqualsIgnoreNullAndCase(button.getGoToPageState1(), "1729previousPage1729")) {
						setCurrentPage(
								Utils.checkNullEmpty(getPreviousPage()) ? getCurrentPage() : getPreviousPage());
					} else {
						setCurrentPage(button.getGoToPageState1());
					}
					
					setPreviousPage(currentPage);
				}

				

				// The state2 target applies whenever the button ends in state1. Both targets can
				// fire: from page A with the first target B and this target C, currentPage ends as
				// C while previousPage stays A.
				if (button.isState1() && (!Utils.checkNullEmpty(button.getGoToPageState2()))
						&& (pageMap.containsKey(button.getGoToPageState2()) || Utils
								.checkEqualsIgnoreNullAndCase(button.getGoToPageState2(), "1729previousPage1729"))) {

					String currentPage = getCurrentPage();
					if (Utils.checkEqualsIgnoreNullAndCase(button.getGoToPageState2(), "1729previousPage1729")) {
						setCurrentPage(
								Utils.checkNullEmpty(getPreviousPage()) ? getCurrentPage() : getPreviousPage());
					} else {
						setCurrentPage(button.getGoToPageState2());
					}

					// previousPage is set at most once per click, to the page the click started
					// on.
					if (!isPreviousPageSet) {
						setPreviousPage(currentPage);
					}

				}
				
				 // Ends the disable from the start of the click, unless the button's own function
				 // elements disabled it.
				 if(!enableButton && !button.isSelfDisabled()) {
			            button.setDisabled(false);
						button.setBtnDisabled(false);
				  }

				 // Uses CommonServiceManager.getInstance() rather than the inherited
				 // commonServiceManager.
				 if(!enableButton && button.getAnalyticsButtonType()!=null && recordAnalyticsEvent) {
					 CommonServiceManager.getInstance().getControlUIAnalyticsService().insertEvent(this.name, button.getAnalyticsButtonType(),ipAddress);
				 }

				 commonServiceManager.getControlUIExecutionService().broadcastMessage();

				 // Re-enabling through disableButton also clears selfDisabled on each listed group
				 // button.
				 disableAllButtonsFromGroup(false,uiName,pageName,button);
								
			} else {
				commonServiceManager.getLogService().logError("Button " + id + " not found  for " + this.name);
			}
			return map;
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("error clicking button ", e);
			return map;
		}

	}
	
	/**
	 * Applies only to RADIO_TOGGLE buttons. It gets the group's elements by UI name from the
	 * control UI service and disables or enables each one by name on the given page.
	 */
	private void disableAllButtonsFromGroup(boolean state, String uiName,String pageName, Button button) {
		if(Utils.checkEqualsIgnoreNullAndCase(button.getFunctionalType(), ButtonFunctionalType.RADIO_TOGGLE)) {
			List<RestControlUIElement> buttonList = CommonServiceManager.getInstance().getControlUIService().getButtonListByGroup(uiName, button.getGroup());		
				buttonList.forEach(element->{
					disableButtonByName(pageName,element.getName(),state);
				});
				
		}
	}

	/**
	 * Runs preset1 of a button outright, with no state change, by sending a "preset load" command
	 * through loadPreset. Returns error when the reply's fourth space-separated word is "error",
	 * and empty when there is no preset.
	 */
	public Map<String, Boolean> executePreset(String id) {

		Map<String, Boolean> map = new HashMap<String, Boolean>();

		try {
			
			String pageName = this.getPageNameForButton(id);
             
			if (!Utils.checkNullEmpty(pageName) &&  getPageMap().get(pageName).getButtonMap().containsKey(id)) {

				Button button = getPageMap().get(pageName).getButtonMap().get(id);

				String preset = button.getPreset1();

				if (!Utils.checkNullEmpty(preset)) {
					try {
						commonServiceManager.getLogService().logInfo("Executing preset " + preset);

						String result = commonServiceManager.getControlUIExecutionService().loadPreset(Constants.UI_SOURCE,
								"preset load " + preset);

						List<String> strings = Utils.getValueAsList(result, " ");

						// A reply with fewer than four words makes get(3) throw, and the inner
						// catch then reports error.
						if (Utils.checkEqualsIgnoreNullAndCase(strings.get(3), "error")) {
							map.put("error", true);
						}

					} catch (Exception e) {
						commonServiceManager.getLogService().logError("Exception in executing dynamic preset " + preset,
								e);
						map.put("error", true);
					}
				} else {
					map.put("empty", true);
				}

				commonServiceManager.getControlUIExecutionService().broadcastMessage();
			} else {
				commonServiceManager.getLogService().logError("Button " + id + " not found  for " + this.name);
			}

			return map;
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("error clicking button ", e);
			map.put("error", true);
			return map;
		}

	}
	
	/**
	 * Ends a press without running anything. It clears disabled unless selfDisabled is set, leaves
	 * btnDisabled and the state untouched, and broadcasts. On success it returns an empty map.
	 */
	public  Map<String, Boolean> releasedButton(String id) {

		Map<String, Boolean> map = new HashMap<String, Boolean>();

		try {	
			String pageName = this.getPageNameForButton(id);
             
			if (!Utils.checkNullEmpty(pageName) &&  getPageMap().get(pageName).getButtonMap().containsKey(id)) {

				Button button = getPageMap().get(pageName).getButtonMap().get(id);
                commonServiceManager.getLogService().logInfo("Button click released :" + button.id + " name:" + button.name);
                commonServiceManager.getLogService().logInfo("Button Map"+Utils.writeJson(button));
               
                if(!button.isSelfDisabled()) {
                	button.setDisabled(false);
                }
                
				commonServiceManager.getControlUIExecutionService().broadcastMessage();
			} else {
				commonServiceManager.getLogService().logError("Button " + id + " not found  for " + this.name);
			}

			return map;
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("error click released button ", e);
			map.put("error", true);
			return map;
		}

	}
	
	/**
	 * Updates the button named in buttonImage on its own page, not necessarily the one clicked.
	 * ORIGINAL clears both images; any other type with at least one image replaces both; a null
	 * type, or one with no images, changes nothing. An unknown page or name throws, and the
	 * exception is logged.
	 */
	private void updateButtonImage(Button button,ControlUiButtonImage buttonImage) {
		String pageName = buttonImage.getPageName();
		String buttonName =  buttonImage.getName();
		commonServiceManager.getLogService().logInfo("Change Image Button name : "+buttonName);
		
		try {
			Button targetButton = getPageMap().get(pageName).getButtonMap()
					.get(getPageMap().get(pageName).getNameIdMap().get(buttonName));
			if(buttonImage.getBtnImgType()!=null && buttonImage.getBtnImgType().equals(ButtonImageType.ORIGINAL)) {
				targetButton.setImage1(null);
				targetButton.setImage2(null);
				targetButton.setImageType(buttonImage.getBtnImgType());
			}else if(buttonImage.getBtnImgType()!=null && (buttonImage.getImg1()!=null || buttonImage.getImg2() !=null))
			{
				targetButton.setImage1(buttonImage.getImg1());
				targetButton.setImage2(buttonImage.getImg2());
				targetButton.setImageType(buttonImage.getBtnImgType());
			}
			
			commonServiceManager.getControlUIExecutionService().broadcastMessage();
			
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error executing button state change", e);
		}
	}
	
	
	/**
	 * Resolves the button named by the function element on the element's page and applies its
	 * state string through changeState. It passes self as true when that target is the clicked
	 * button, so a self-disable is remembered.
	 */
	private void executeFunctionality(Button button,ControlUiFunctionElement functionElement,String pageName) {
		String buttonName =  functionElement.getButtonName();
		commonServiceManager.getLogService().logInfo("Change State Button name : "+buttonName);
		
		try {
			Button targetButton = getPageMap().get(pageName).getButtonMap()
					.get(getPageMap().get(pageName).getNameIdMap().get(buttonName));
			if(!Utils.checkNullEmpty(targetButton) && functionElement.getState()!=null) {
				String changeToState = functionElement.getState();
				changeState(changeToState,targetButton, button.equals(targetButton));				
			} 

			commonServiceManager.getControlUIExecutionService().broadcastMessage();
		} catch (Exception e) {
			commonServiceManager.getLogService().logError("Error executing button state change", e);
		}
	}

	/**
	 * changeToState is scanned by case-sensitive substrings, first for a state and then for an
	 * enable flag. Example: "state2Disabled" moves the button to state2, resets its group and sets
	 * both disabled flags, plus selfDisabled when self is true.
	 */
	private void changeState(String changeToState, Button button,boolean self) {
		String buttonName = "";
			if(!Utils.checkNullEmpty(button.getName())) {
				buttonName=button.getName();
			}
			commonServiceManager.getLogService().logInfo("Changing to state "+changeToState+" for button:"+buttonName);
		
		// "state1" is tested first, so a string containing both state names yields state1.
		if(changeToState.contains("state1")) {
			button.state1=true;
		}else if(changeToState.contains("state2")) {
			button.state1=false;
			
			// the other buttons of the group go back to state1
			String group = button.getGroup();
			if (!Utils.checkNullEmpty(group)) {

				// Unlike clickExclusiveButton, this resets every other group member to state1,
				// whatever its type.
				for (Button btn : getPageMap().get(this.getPageNameForButton(button.getId())).getExclusiveButtonsMap().get(group)) {

					if (!btn.equals(button)) {
					
						btn.setState1(true);
						
					}
				}
			}
		}
		
		// Only the capitalised "Disabled" and "Enabled" match; enabling through setDisabled(false)
		// also clears selfDisabled.
		if(changeToState.contains("Disabled")) {
			button.setDisabled(true);
			button.setBtnDisabled(true);
			if(self) {
				button.setSelfDisabled(true);
			}
		}else if(changeToState.contains("Enabled")) {
			button.setDisabled(false);
			button.setBtnDisabled(false);
		}
		
	}

	protected void executeButtonFunctionality(Button button) {
		commonServiceManager.getLogService().logInfo("Executing Button Functionality for button :"+button.getName());
		// A button left in state1 applies its state2 list and one left in state2 its state1 list.
		// MOMENTARY, REPEAT and QR_CODE always apply state1. Example: a TOGGLE flipped to state2
		// runs state1FunctionElements.
		List<ControlUiFunctionElement> functionElements = button.state1 && button.functionalType != ButtonFunctionalType.MOMENTARY && button.functionalType != ButtonFunctionalType.REPEAT && button.functionalType != ButtonFunctionalType.QR_CODE ? button.getState2FunctionElements() : button.getState1FunctionElements();
		
		commonServiceManager.getLogService().logInfo("Button Functionality state  "+Utils.writeJson(functionElements));
		
		if(!Utils.checkNullEmpty(functionElements)) {
			for(ControlUiFunctionElement functionElement: functionElements) {
				executeFunctionality(button,functionElement,functionElement.getPage());
			}
		}
		
		// Images are chosen by the same rule, applied after the function elements.
		List<ControlUiButtonImage> btnImages = button.state1 && button.functionalType != ButtonFunctionalType.MOMENTARY && button.functionalType != ButtonFunctionalType.QR_CODE && button.functionalType != ButtonFunctionalType.REPEAT ? button.getState2BtnImages() : button.getState1BtnImages();
		
		commonServiceManager.getLogService().logInfo("Button btnImages  "+Utils.writeJson(btnImages));
		
		if(!Utils.checkNullEmpty(btnImages)) {
			
			for(ControlUiButtonImage btnImage: btnImages) {
				updateButtonImage(button,btnImage);
			}
		}
				
	}

	public String getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(String currentPage) {
		this.currentPage = currentPage;
	}

	public String getPreviousPage() {
		return previousPage;
	}

	public void setPreviousPage(String previousPage) {
		this.previousPage = previousPage;
	}

	public Map<String, Object> getAllowedDevicesDetails() {
		return allowedDevicesDetails;
	}

	public void setAllowedDevicesDetails(Map<String, Object> allowedDevicesDetails) {
		this.allowedDevicesDetails = allowedDevicesDetails;
	}
	
	
	/**
	 * Returns the selected sender of the group: a SPLIT sender in state2. The loop does not stop,
	 * so the last match in list order wins; it returns null when there is none.
	 */
	private Button getClickedEncoder(String id, String group) {

		Button encoder=null;
		
		for (Button button : getPageMap().get(this.getPageNameForButton(id)).getExclusiveButtonsMap().get(group)) {
			if (Utils.checkEqualsIgnoreNull(button.getFunctionalType(), ButtonFunctionalType.SPLIT) && Utils.checkEqualsIgnoreNull(button.getFunctionName(), "sender") && !button.state1) {
               encoder=button;
				
			}

		}

		return encoder;
	}
	
	
	/**
	 * Keeps the SPLIT buttons of the group whose functionName matches functionType, in group
	 * order; the group must exist on the page of id.
	 */
	private List<Button> getSplitButtonsInGroup(String id, String group, String functionType) {

		List<Button> buttons = new ArrayList<Button>();
		
		for (Button button : getPageMap().get(this.getPageNameForButton(id)).getExclusiveButtonsMap().get(group)) {
			if (Utils.checkEqualsIgnoreNull(button.getFunctionalType(), ButtonFunctionalType.SPLIT) && Utils.checkEqualsIgnoreNull(button.getFunctionName(), functionType)) {
               buttons.add(button);
				
			}

		}

		return buttons;
	}
	
	/**
	 * Same scan as getSplitButtonsInGroup, filtered by functional type only.
	 */
	private List<Button> getButtonsByButtonFunctionalType(String id, String group, ButtonFunctionalType buttonFunctionalType) {

		List<Button> buttons = new ArrayList<Button>();
		
		for (Button button : getPageMap().get(this.getPageNameForButton(id)).getExclusiveButtonsMap().get(group)) {
			if (Utils.checkEqualsIgnoreNull(button.getFunctionalType(), buttonFunctionalType)) {
               buttons.add(button);
				
			}

		}

		return buttons;
	}
	
	
	
	/**
	 * Runs when a newly selected sender was not already selected. With a previous sender, it moves
	 * receiver flags from the old routing to the new one; with none, it connects the receivers
	 * already selected to the new sender and runs their presets. It then syncs the all_receiver,
	 * re-enables the group and reports decoderStatus or empty.
	 */
	private void closeOrConnectAllPreviousConnection(String id, Button oldClickedEncoder, Button clickedEncoder, Map<String, Object> map) {

		List<Button> decoderAllButtons = getSplitButtonsInGroup(id, clickedEncoder.getGroup(), "all_receiver");
		List<Button> decoderButtons = getSplitButtonsInGroup(id, clickedEncoder.getGroup(), "receiver");
		
		Map<String, Boolean> decoderStatus = new HashMap<String, Boolean>();
		
		for (Button button : getPageMap().get(this.getPageNameForButton(id)).getExclusiveButtonsMap().get(clickedEncoder.getGroup())) {
			 
			// Disabled receivers are skipped entirely.
			if (!button.isDisabled() && !Utils.checkNullEmpty(button.getFunctionalType())
					&& button.getFunctionalType().equals(ButtonFunctionalType.SPLIT)
					&& !Utils.checkNullEmpty(button.getFunctionName())
					&& button.getFunctionName().equals("receiver")) {
				if (!button.state1) {

					if (!Utils.checkNullEmpty(oldClickedEncoder)) {
						
					

						// Switching from sender A to B: receivers in state2, which belong to A, go
						// to state1; the connectedDecoders maps themselves are not changed here.
						button.state1 = !button.state1;

					} else {

							// First selection: each receiver already in state2 is routed to this
							// sender and disabled until the group is re-enabled below.
							clickedEncoder.getConnectedDecoders().put(button.getId(), button.getDevice());
							button.setDisabled(true);
							button.setBtnDisabled(true);
							
							
							new Timer().schedule(
									new TimerTask() {
							            @Override
							            public void run() {
							            	commonServiceManager.getControlUIExecutionService().broadcastMessage();
							            }

							        }, Constants.LONG_DELAY
							        );
							
							// The receiver's own preset1 runs unless the all_receiver is in state2
							// with a preset1, in which case that single preset may run below
							// instead.
							if(!Utils.checkNullEmpty(button.preset1) && (Utils.checkNullEmpty(decoderAllButtons) ||  decoderAllButtons.get(0).isState1() || Utils.checkNullEmpty(decoderAllButtons.get(0).getPreset1()))) {
								decoderStatus.put(button.getId(),commonServiceManager.getControlUIExecutionService().executeSplitPresetCommands(button.preset1, clickedEncoder.getDevice(),
										button.getDevice(), button.getName(), map));
							}
						
					}

				} else {
					if (clickedEncoder.getConnectedDecoders().containsKey(button.getId())) {
						// Receivers that this sender still holds are reselected, which restores
						// its earlier routing.
						button.state1 = !button.state1;
					}

				}

			}
		}
		
		if(!decoderAllButtons.isEmpty()) {
			// Example: with four receivers, a connectedDecoders size of 4 and the all_receiver in
			// state2 with a preset1, that preset runs once with a null receiver device.
			if(!decoderAllButtons.get(0).isState1() && !Utils.checkNullEmpty(decoderAllButtons.get(0).getPreset1()) && clickedEncoder.getConnectedDecoders().size() == decoderButtons.size()) {
				
				decoderStatus.put(decoderAllButtons.get(0).getId(),commonServiceManager.getControlUIExecutionService().executeSplitPresetCommands(decoderAllButtons.get(0).preset1, clickedEncoder.getDevice(),
						null, decoderAllButtons.get(0).getName(), map));
			}
			// The all_receiver shows state2 only when the count of routed receivers equals the
			// receiver count, and state1 otherwise.
			if(clickedEncoder.getConnectedDecoders().size() == decoderButtons.size()) {
				decoderAllButtons.get(0).setState1(false);
			}else {
				decoderAllButtons.get(0).setState1(true);
			}
		}
		
		// Clears both disabled flags, and selfDisabled, on every member of the group, including
		// the ones disabled above.
		for (Button button : getPageMap().get(this.getPageNameForButton(id)).getExclusiveButtonsMap().get(clickedEncoder.getGroup())) {
			
			button.setDisabled(false);
			button.setBtnDisabled(false);
		}
		
		// decoderStatus holds entries only for presets run in this method; otherwise the flag is
		// empty.
		if(!Utils.checkNullEmpty(decoderStatus)) {
			map.put("decoderStatus", decoderStatus);
		}else {
			map.put("empty", true);
		}

	}
	
	
	
	
	/**
	 * The first button in page and map iteration order whose name matches case-insensitively
	 * decides the result: "up" for state1, "down" for state2. When nothing matches, an ErrorObject
	 * is returned with no success key.
	 */
	public Map<String, Object> getButtonState(String buttonName) {

		Map<String, Object> response = new HashMap<String, Object>();

		boolean elementFound = false;

		for (Map.Entry<String, PageSettings> pageEntry : getPageMap().entrySet()) {
			for (Map.Entry<String, Button> entry : pageEntry.getValue().getButtonMap().entrySet()) {

				if (!Utils.checkNullEmpty(entry.getValue().getName())
						&& entry.getValue().getName().equalsIgnoreCase(buttonName)) {
					elementFound = true;
					response.put("result", entry.getValue().isState1() ? "up" : "down");
					response.put("success", true);
					return response;

				}
			}
		}

		if (!elementFound) {
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("button'" + buttonName + "' not Found");
			response.put("error", errorObject);
			return response;
		}

		return response;
	}
	
	
	/**
	 * Sets both disabled flags together and broadcasts. An id found on no page changes nothing,
	 * and any exception is logged only at debug level. Passing false also clears selfDisabled
	 * through setDisabled.
	 */
	public void disableButton(String id, boolean disableButton) {
		
		try {
		String pageName = this.getPageNameForButton(id);
	
		if (!Utils.checkNullEmpty(pageName) && getPageMap().get(pageName).getButtonMap().containsKey(id)) {

			Button button = getPageMap().get(pageName).getButtonMap().get(id);
		
			button.setDisabled(disableButton);
			button.setBtnDisabled(disableButton);
			commonServiceManager.getControlUIExecutionService().broadcastMessage();
		}
		}catch (Exception e) {
			commonServiceManager.getLogService().logDebug("Error while making button disable",e);
			
		}
	}
	
	/**
	 * Sets the state of every button whose name matches case-insensitively, on all pages; the last
	 * match decides the radio handling below. When nothing matches, only an ErrorObject is
	 * returned.
	 */
	public Map<String, Object> setButtonState(String buttonName, boolean isState1) {

		Map<String, Object> response = new HashMap<String, Object>();

		boolean elementFound = false;

		Button button=null;
		
		for (Map.Entry<String, PageSettings> pageEntry : getPageMap().entrySet()) {
			for (Map.Entry<String, Button> entry : pageEntry.getValue().getButtonMap().entrySet()) {

				if (!Utils.checkNullEmpty(entry.getValue().getName())
						&& entry.getValue().getName().equalsIgnoreCase(buttonName)) {
					elementFound = true;
					button=entry.getValue();
					entry.getValue().setState1(isState1);
					response.put("success", true);

				}
			}
		}
		
		// For RADIO_TOGGLE, every other radio toggle in the group goes to state1, even when the
		// named button was set to state1 itself.
		if(!Utils.checkNullEmpty(button) && Utils.checkEquals(button.getFunctionalType(), ButtonFunctionalType.RADIO_TOGGLE)){
			
			List<Button> buttons=getButtonsByButtonFunctionalType(button.getId(), button.getGroup(),ButtonFunctionalType.RADIO_TOGGLE);
		
					for(Button btn: buttons) {
						if(!Utils.checkEquals(btn.getId(),button.getId())) {
		                   if(!btn.isState1()){
		                	   btn.setState1(true);
		                   }
						}
					}
		}

		if (!elementFound) {
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("button '" + buttonName + "' not Found");
			response.put("error", errorObject);
			return response;
		}

		return response;
	}

	public RestControlUIObject getObject() {
		return object;
	}

	public void setObject(RestControlUIObject object) {
		this.object = object;
	}
	
	/**
	 * The name is resolved case-insensitively on the given page. An unknown name gives a null id,
	 * which disableButton finds on no page, so every button stays unchanged.
	 */
	public void disableButtonByName(String pageName, String buttonName,boolean disableButton) {
		String buttonId=getPageMap().get(pageName).getNameIdMap().get(buttonName);
		disableButton(buttonId, disableButton);
	}
	
	/**
	 * Reports the current disabled flag of the first button matching the name case-insensitively,
	 * as "disabled" or "enabled"; when nothing matches, an ErrorObject is returned.
	 */
	public Map<String, Object> getButtonInitialStateByName(String buttonName) {

		Map<String, Object> response = new HashMap<String, Object>();

		boolean elementFound = false;

		for (Map.Entry<String, PageSettings> pageEntry : getPageMap().entrySet()) {
			for (Map.Entry<String, Button> entry : pageEntry.getValue().getButtonMap().entrySet()) {

				if (!Utils.checkNullEmpty(entry.getValue().getName())
						&& entry.getValue().getName().equalsIgnoreCase(buttonName)) {
					elementFound = true;
					response.put("result", entry.getValue().isDisabled() ? "disabled" : "enabled");
					response.put("success", true);
					return response;

				}
			}
		}

		if (!elementFound) {
			ErrorObject errorObject = new ErrorObject();
			errorObject.setErrorMessage("button'" + buttonName + "' not Found");
			response.put("error", errorObject);
			return response;
		}

		return response;
	}

	public Long getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Long lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

}

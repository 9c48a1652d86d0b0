/*
 * Builds and handles the game's text-entry dialogs. A single Form subclass lays out fields and
 * commands in its constructor according to a numeric mode. Its commandAction then checks the input
 * for that same mode and passes it on as server commands, chat echoes, mail drafts or character
 * setup. Labels come from the static strings table, which loadStrings fills from '|'-separated
 * text, so it must be loaded before any dialog is built. The chat mode shares channelIndex with
 * parseChannel and with later instances, and character creation ends in applyTheme, which loads
 * the role sprites and colours for the chosen gender and camp.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import fenmeRio.FenmeRio;

public class DialogForm extends Form implements CommandListener {

	/**
	 * Set from the constructor's type argument; commandAction switches on it again, so each layout
	 * needs a matching case there that uses the same fields.
	 */
	byte mode = 0;
	/**
	 * Shared by all instances: parseChannel and the chat dialog's commands write it, and the next
	 * chat dialog preselects that entry, so it must stay within 0 to 7.
	 */
	static int channelIndex;
	private Command submitCommand;
	private Command firstCommand;
	private Command secondCommand;
	private Command backCommand;
	private Command extraCommand;
	private TextField nameField;
	private TextField titleField;
	private TextField bodyField;
	/**
	 * Which of the optional items exist depends on the mode; those a mode does not build stay
	 * null.
	 */
	private ChoiceGroup channelChoice = null;
	private ChoiceGroup campChoice = null;
	private ChoiceGroup genderChoice = null;
	/**
	 * Label table read by position; the meaning of each index depends on the text last passed to
	 * loadStrings, and different modes read different entries at the same index.
	 */
	static String[] strings;
	/**
	 * Shared across instances; mode 4 only adds a back command and a listener to it instead of
	 * building items of its own.
	 */
	public static Form debugForm = new Form("Debug");

	/**
	 * Each case appends items in display order and adds its commands. The single
	 * setCommandListener at the end serves all cases except 4, which returns early. A type with no
	 * case gives an empty form that has only the listener.
	 */
	public DialogForm(byte type, String title) {
		super(title);
		mode = type;
		switch (mode) {
		case 1:
			this.nameField = new TextField(strings[3], null, 12, TextField.ANY);
			this.channelChoice = new ChoiceGroup(strings[4], ChoiceGroup.EXCLUSIVE);
			this.channelChoice.append(strings[5], null);
			this.channelChoice.append(strings[6], null);
			this.campChoice = new ChoiceGroup(strings[7], ChoiceGroup.EXCLUSIVE);
			this.campChoice.append(strings[8], null);
			this.campChoice.append(strings[9], null);
			// Turns each two-character backslash-n sequence into a real line break and stores the
			// result back, so later builds of this mode find nothing left to replace.
			strings[18] = GraphicsUtil.replace("\\n", "\n", strings[18]);
			append(strings[18]);
			append(this.nameField);
			append(this.channelChoice);
			append(this.campChoice);
			this.firstCommand = new Command(strings[10], Command.SCREEN, 1);
			this.backCommand = new Command(strings[11], Command.SCREEN, 2);
			addCommand(this.firstCommand);
			addCommand(this.backCommand);
			break;
		case 2:
			// Mode 2 asks for a phone-style entry of up to 12 characters plus a second text;
			// commandAction requires at least 11 characters in the first.
			this.nameField = new TextField(strings[36], null, 12, TextField.PHONENUMBER);
			this.titleField = new TextField(strings[37], null, 10, TextField.ANY);
			append(strings[35]);
			append(this.nameField);
			append(this.titleField);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[20], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 3:
			
			this.channelChoice = new ChoiceGroup(strings[10], ChoiceGroup.EXCLUSIVE);
			// Each entry gets the suffix strings[0] or strings[1], chosen by one bit of
			// channelFlags. The bit numbers 2, 6, 3, 5, 8, 4, 1 and 7 equal the channelCode values
			// for indices 0 to 7. For example, channelFlags 0x44 sets bits 2 and 6, so the first two
			// entries get strings[1].
			this.channelChoice.append(strings[2] + strings[GameMessageHandler.channelFlags >> 2 & 1], null);
			this.channelChoice.append(strings[3] + strings[GameMessageHandler.channelFlags >> 6 & 1], null);
			this.channelChoice.append(strings[4] + strings[GameMessageHandler.channelFlags >> 3 & 1], null);
			this.channelChoice.append(strings[5] + strings[GameMessageHandler.channelFlags >> 5 & 1], null);
			this.channelChoice.append(strings[6] + strings[GameMessageHandler.channelFlags >> 8 & 1], null);
			this.channelChoice.append(strings[7] + strings[GameMessageHandler.channelFlags >> 4 & 1], null);
			this.channelChoice.append(strings[8] + strings[GameMessageHandler.channelFlags >> 1 & 1], null);
			this.channelChoice.append(strings[9] + strings[GameMessageHandler.channelFlags >> 7 & 1], null);
			// channelIndex must already be 0 to 7 to match the eight entries appended above;
			// otherwise setSelectedIndex throws IndexOutOfBoundsException.
			this.channelChoice.setSelectedIndex(channelIndex, true);
			// The gender choice exists only for channel 7, which is why commandAction checks it
			// for null.
			if (channelIndex == 7) {
				this.genderChoice = new ChoiceGroup(strings[11], ChoiceGroup.EXCLUSIVE);
				this.genderChoice.append(strings[12], null);
				this.genderChoice.append(strings[14], null);
				this.genderChoice.setSelectedIndex(0, true);
			} 
			// The target field starts empty when no name is selected or when the selected name is
			// the player's own.
			if (BattleController.selectedName == null || BattleController.selectedName.equals(BattleController.player.name)) {
				this.nameField = new TextField("对象：", null, 12, TextField.ANY);
			}
			else if (channelIndex == 7 && BattleController.selectedName.length() > 10) {
				// On channel 7, names longer than 10 characters have their last four characters
				// replaced by asterisks and keep their length: a 12-character name becomes its
				// first 8 characters plus four asterisks. TextField throws
				// IllegalArgumentException for initial text longer than its maximum of 12, so the
				// selected name must fit.
				String maskedName = BattleController.selectedName.substring(0, BattleController.selectedName.length() - 4)+ "****";
				this.nameField = new TextField("对象：", maskedName, 12, TextField.ANY);
			}
			else {
				this.nameField = new TextField("对象：", BattleController.selectedName, 12, TextField.ANY);
			}
			this.titleField = new TextField(strings[15], null, 60, TextField.ANY);
			append(this.titleField);
			append(this.nameField);
			// The message field was appended first, so get(0) returns it. This call must come
			// after the append, because an item that is not yet in a form cannot be focused.
			FenmeRio.display.setCurrentItem(get(0));
			if (channelIndex == 7) {
				append(this.genderChoice);
			}
			append(this.channelChoice);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.firstCommand = new Command(strings[18], Command.SCREEN, 1);
			addCommand(this.firstCommand);
			this.secondCommand = new Command(strings[19], Command.SCREEN, 1);
			addCommand(this.secondCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			this.extraCommand = new Command(strings[20], Command.SCREEN, 1);
			addCommand(this.extraCommand);
			break;
		case 4:
			// Only the shared debugForm is set up here; returning skips both the items and the
			// listener of this instance.
			this.backCommand = new Command("返回", Command.SCREEN, 1);
			
			debugForm.setTitle(title);
			debugForm.addCommand(this.backCommand);
			debugForm.setCommandListener(this);
			return;
		case 6:
			this.nameField = new TextField(strings[21], null, 80, TextField.ANY);
			append(this.nameField);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 7:
			this.nameField = new TextField(strings[22], null, 12, TextField.ANY);
			append(this.nameField);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 8:
			this.nameField = new TextField(strings[23], null, 12, TextField.ANY);
			append(this.nameField);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 9:
			this.nameField = new TextField(strings[24], null, 12, TextField.PHONENUMBER);
			this.titleField = new TextField(strings[25], null, 10, TextField.ANY);
			append(this.titleField);
			append(this.nameField);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 10:
			this.nameField = new TextField(strings[26], null, 20, TextField.ANY);
			this.titleField = new TextField(strings[27], null, 16, TextField.ANY);
			append(this.titleField);
			append(this.nameField);
			this.submitCommand = new Command(strings[16], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 11:
			this.backCommand = new Command("返回", Command.CANCEL, 1);
			
			
			setTitle(title);
			// The converted text is written back to MainCanvas.infoText, so the conversion happens
			// once and is kept for later dialogs.
			MainCanvas.infoText = GraphicsUtil.replace("\\n", "\n", MainCanvas.infoText);
			append(MainCanvas.infoText);
			addCommand(this.backCommand);
			setCommandListener(this);
			break;
		case 12:
			this.backCommand = new Command("返回", Command.CANCEL, 1);
		
			setTitle(title);
			// Same in-place line-break conversion as mode 11, here applied to the help text.
			MainCanvas.helpText = GraphicsUtil.replace("\\n", "\n", MainCanvas.helpText);
			append(MainCanvas.helpText);
			addCommand(this.backCommand);
			setCommandListener(this);
			break;
		case 13:
			this.nameField = new TextField("收件人", null, 12, TextField.ANY);
			this.titleField = new TextField("标题(10个字内)", null, 10, TextField.ANY);
			this.bodyField = new TextField("内容(30个字内)", null, 30, TextField.ANY);
			append(this.nameField);
			append(this.titleField);
			append(this.bodyField);
			this.submitCommand = new Command(strings[36], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 14:
			// Prefilled from the selected name; a name longer than 12 characters would make
			// TextField throw IllegalArgumentException.
			this.nameField = new TextField("收件人", MenuPanel.selectedName, 12, TextField.ANY);
			// The title field takes 10 characters, so a long title is cut to fit after the prefix.
			String reply = "回复:" + MenuPanel.mailTitle;
			this.titleField = new TextField("标题(10个字内)", reply.length() > 10 ? reply.substring(0, 10) : reply, 10, TextField.ANY);
			this.bodyField = new TextField("内容(30个字内)", null, 30, TextField.ANY);
			append(this.nameField);
			append(this.titleField);
			append(this.bodyField);
			this.submitCommand = new Command(strings[36], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		case 15:
			// Edits the draft already held in currentMail. Its recipient, title and body must fit
			// 12, 10 and 30 characters, or TextField throws IllegalArgumentException.
			this.nameField = new TextField("收件人", MenuPanel.currentMail.correspondent, 12, TextField.ANY);
			this.titleField = new TextField("标题(10个字内)", MenuPanel.currentMail.title, 10, TextField.ANY);
			this.bodyField = new TextField("内容(30个字内)", MenuPanel.currentMail.body, 30, TextField.ANY);
			append(this.nameField);
			append(this.titleField);
			append(this.bodyField);
			this.submitCommand = new Command(strings[36], Command.SCREEN, 1);
			addCommand(this.submitCommand);
			this.backCommand = new Command(strings[17], Command.SCREEN, 1);
			addCommand(this.backCommand);
			break;
		}
		// Registers this instance for every mode that breaks out of the switch; modes 11 and 12
		// already did so, and setting it again only replaces the same listener.
		setCommandListener(this);
	}

	/**
	 * Matches chatLine, starting at its second character, against the channel names strings[2] to
	 * strings[9] and stores the position of the first match. For example, a line whose text after
	 * the first character starts with strings[4] gives channelIndex 2. With no match, channelIndex
	 * keeps its previous value.
	 */
	protected static void parseChannel(String chatLine) {
		for (int i = 2; i < 10; i++) {
			if (chatLine.startsWith(strings[i], 1)) {
				channelIndex = i - 2;
				break;
			}
		}
	}

	/**
	 * Rebuilds entry index with the suffix strings[status] and sends a channel command carrying
	 * the channel's code and "0" or "1". Status 0 gives suffix strings[0] and sends "0", matching
	 * a cleared bit in the constructor; any other status sends "1" and must itself be a valid
	 * index into strings. The code table repeats channelCode's mapping, so the two must change
	 * together.
	 */
	private void updateChannel(int status, int index) {
		int code = 0;
		if (index == 0) {
			code = 2;
		} else if (index == 1) {
			code = 6;
		} else if (index == 2) {
			code = 3;
		} else if (index == 3) {
			code = 5;
		} else if (index == 4) {
			code = 8;
		} else if (index == 5) {
			code = 4;
		} else if (index == 6) {
			code = 1;
		} else {
			code = 7;
		}
		// Only the first two characters of the current entry are kept, so the old suffix is
		// replaced cleanly only when the channel name in strings[2] to strings[9] is two
		// characters long.
		String label = channelChoice.getString(index).substring(0, 2) + strings[status];
		channelChoice.set(index, label, null);
		if (status == 0) {
			BattleController.sendCommand(
					"channel", BattleController.player.playerId, "0", String.valueOf(code), "0", null, false);

		} else {
			BattleController.sendCommand(
					"channel", BattleController.player.playerId, "0", String.valueOf(code), "1", null, false);
		}
	}

	/**
	 * Maps a channel list position to the code sent to the server; this is the same mapping the
	 * constructor uses for the flag bits. Any position outside 0 to 6, including a negative one,
	 * gives 7.
	 */
	private int channelCode(int index) {
		if (index == 0)
			return 2;
		else if (index == 1)
			return 6;
		else if (index == 2)
			return 3;
		else if (index == 3)
			return 5;
		else if (index == 4)
			return 8;
		else if (index == 5)
			return 4;
		else if (index == 6)
			return 1;
		else
			return 7;
	}

	public static void ignore(String message) {
	}
	
	/**
	 * Treats null as containing no backslash, so callers can pass a TextField's text without
	 * checking it for null first.
	 */
	boolean containsBackslash(String s) {
		if (s == null) {
			return false;
		}
		if (s.indexOf('\\') != -1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void commandAction(Command command, Displayable disp) {
		switch (mode) {
		case 1:
			if (command == this.backCommand) {
				MainCanvas.renderEnabled = true;
				MainCanvas.setState((byte) 7);
				MainCanvas.showCharacterMenu(0, 0, 0);
				return;
			}
			// The checks run in order: null text, forbidden characters through isValidName,
			// reserved names or any name containing one fixed substring, and finally a blank name.
			// Each failure shows its own alert and keeps the form open.
			MainCanvas.playerName = this.nameField.getString();
			if (MainCanvas.playerName == null) {
				FenmeRio.showAlert(strings[16], 5000);
				return;
			}
			
			if (!isValidName(MainCanvas.playerName)) {
				FenmeRio.showAlert(strings[13], 5000);
				return;
			}
			if (MainCanvas.playerName.equals(strings[11]) || 
					MainCanvas.playerName.equals("涅心") ||
					MainCanvas.playerName.equals("涅尘") ||
					MainCanvas.playerName.equals("用户甲") ||
					MainCanvas.playerName.equals("用户乙") ||
					MainCanvas.playerName.equals("用户丙") ||
					MainCanvas.playerName.equals("用户丁") ||
					MainCanvas.playerName.equals("岳靖") ||
					MainCanvas.playerName.equals("小黛") ||
					MainCanvas.playerName.equals("孟天浩") ||
					MainCanvas.playerName.equals("秦青卿") ||
					MainCanvas.playerName.equals("季慕白") ||
					MainCanvas.playerName.equals("方波凌") || MainCanvas.playerName.indexOf("游客") != -1) {
				FenmeRio.showAlert(strings[15], 5000);
				return;
			}
			// isValidName already rejects the ASCII space, so this check catches an empty name and
			// names made only of other characters that trim removes, such as tabs.
			if (MainCanvas.playerName.trim().length() < 1) {
				FenmeRio.showAlert(strings[16], 5000);
				return;
			}
			
			// In this mode channelChoice holds the gender options and campChoice the camp
			// options. The stored literals are compared again in applyTheme, so both places must
			// use the same text.
			if (channelChoice.isSelected(1)) {
				MainCanvas.gender = "女性";
			} else {
				MainCanvas.gender = "男性";
			}
			if (campChoice.isSelected(1)) {
				MainCanvas.camp = "魔教";
			} else {
				MainCanvas.camp = "正派";
			}
			BattleController.blinkTick = 0;
			BattleController.dialog.setupMenu(16, MainCanvas.menuItems,null);
			applyTheme(MainCanvas.gender, MainCanvas.camp);
			MainCanvas.subState = 0;
			MainCanvas.setState((byte) 10);
		
			FenmeRio.showMainScreen();
			return;
		case 2:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
			if (command == this.backCommand) {
				FenmeRio.showMainScreen();
				return;
			}
			// A backslash is refused for every mode in this group before any mode-specific check.
			String input = this.nameField.getString();
			if (containsBackslash(input)) {
				FenmeRio.showAlert(strings[32], 5000);
				return;
			}
			// Minimum lengths differ by mode: 15 characters for mode 6, 2 for modes 7 and 8, 6 for
			// both fields in mode 10, and 11 for the first field in modes 2 and 9.
			if (mode == 6) {
				if (input.length() < 15) {
					FenmeRio.showAlert(strings[31], 5000);
					return;
				}
				BattleController.sendCommand("league", BattleController.player.playerId, "0", input, null, null, false);
			} else if (mode == 7) {
				if (input.length() < 2) {
					FenmeRio.showAlert(strings[31], 5000);
					return;
				}
				// The rank applies to BattleController.selectedName, not to a name typed here; the
				// typed text is the new value.
				BattleController.sendCommand(
						"setrank", BattleController.player.playerId, "0", BattleController.selectedName, input, null, false);
			} else if (mode == 8) {
				if (input.length() < 2) {
					FenmeRio.showAlert(strings[31], 5000);
					return;
				}
				BattleController.sendCommand("bp", BattleController.player.playerId, "0", input, null, null, false);
			} else if (mode == 10) {
				String secondInput = this.titleField.getString();
				if (input.length() < 6 || secondInput.length() < 6) {
					FenmeRio.showAlert(strings[31], 5000);
					return;
				}
				BattleController.sendCommand("cash", BattleController.player.playerId, "0", input, secondInput, null, false);
			} else if (mode == 9 || mode == 2) {
				String secondInput = this.titleField.getString();
				// Modes 9 and 2 also require the second field to pass isValidName; all failures in
				// this branch share the alert strings[30].
				if (containsBackslash(input) || input == null) {
					FenmeRio.showAlert(strings[30], 5000);
					return;
				}
				if(input.length() < 11 || !isValidName(secondInput)){
					FenmeRio.showAlert(strings[30], 5000);
					return;
				}
				if (mode == 2) {
					MainCanvas.userName = input;
					// Mode 2 keeps the entered number in MainCanvas.userName before sending it
					// together with the second field and FenmeRio.spreaderCode.
					BattleController.sendCommand("regedit", BattleController.player.playerId, "0", input, secondInput, FenmeRio.spreaderCode, false);
				} else {
					BattleController.sendCommand("push", BattleController.player.playerId, "0", input, secondInput, null, false);
				}
			}
			FenmeRio.showMainScreen();
			return;
		case 3:
			// The face picker and back commands are handled before any validation, so they work
			// even when the fields contain a backslash.
			if (command == this.extraCommand) {
				FenmeRio.showFacePicker();
				return;
			}
			if (command == this.backCommand) {
				FenmeRio.showMainScreen();
				return;
			}
			if (containsBackslash(this.nameField.getString()) || containsBackslash(this.titleField.getString())) {
				FenmeRio.showAlert(strings[32], 5000);
				return;
			}
			// The selection is saved to the shared channelIndex before the channel commands run,
			// so the on and off commands and the next chat dialog all use it.
			channelIndex = this.channelChoice.getSelectedIndex();
			// firstCommand sets the selected channel's suffix to strings[0] and sends "0";
			// secondCommand uses strings[1] and sends "1".
			if (command == this.firstCommand) {
				updateChannel(0, channelIndex);
				return;
			}
			if (command == this.secondCommand) {
				updateChannel(1, channelIndex);
				return;
			}
			if (command != this.submitCommand) {
				return;
			}
			
			// A message must have non-blank text. With an empty target it is sent to "-1" on the
			// selected channel, except on channel 1, which needs a target.
			if (this.titleField.getString() == null || this.titleField.getString().trim().equals("")) {
				FenmeRio.showAlert(strings[31], 5000);
				return;
			}
			if (this.nameField.getString() == null || this.nameField.getString().trim().length() < 1) {
				if (channelIndex == 1) {
					FenmeRio.showAlert("请输入发送对象", 5000);
					return;
				}
				BattleController.sendCommand("chat", BattleController.player.playerId, "0", "-1", String.valueOf(channelCode(channelIndex)),
						this.titleField.getString().trim(), false);
			} else if (channelIndex == 7) {
				// On channel 7 with the second gender option selected, the full selected name is
				// sent instead of the possibly masked text in the target field.
				if (this.genderChoice != null && this.genderChoice.isSelected(1)) {
					BattleController.sendCommand("chat", BattleController.player.playerId, "0", BattleController.selectedName,
							String.valueOf(channelCode(channelIndex)), this.titleField.getString().trim(), false);
				} else {
					// Otherwise the message text may not contain '*', and the target field is sent
					// as typed.
					if (this.titleField.getString().indexOf('*') != -1) {
						FenmeRio.showAlert(strings[35], 5000);
						return;
					}
					BattleController.sendCommand("chat", BattleController.player.playerId, "0", this.nameField.getString(),
							String.valueOf(channelCode(channelIndex)), this.titleField.getString().trim(), false);
				}
			} else {
				BattleController.sendCommand("chat", BattleController.player.playerId, "0", this.nameField.getString(),
						String.valueOf(channelCode(channelIndex)), this.titleField.getString().trim(), false);
			}
			// The local echo uses the untrimmed text, while the server received the trimmed text.
			StringBuffer chatText = new StringBuffer();
			switch (channelIndex) {
			case 1:
				chatText.append("[私]你对" + this.nameField.getString() + "说:" + this.titleField.getString());
				break;
			case 4:
				chatText.append("[阵]" + BattleController.player.name + ":" + this.titleField.getString());
				break;
			case 6:
				chatText.append(this.titleField.getString());
				break;
			default:
				chatText.append(BattleController.player.name + ":" + this.titleField.getString());
			}

			// Channels 0, 4, 5 and 6 echo with type 1 and channel 1 with type 2. Channel 2 echoes
			// with type 3 only when memberRoles is non-empty. Channels 3 and 7 add nothing
			// locally.
			if (channelIndex == 0 || channelIndex == 4 || channelIndex == 5 || channelIndex == 6) {
				GameMessageHandler.appendChatMessage("-1", chatText.toString(), 1);		
			} else if (channelIndex == 1) {
				GameMessageHandler.appendChatMessage("-1", chatText.toString(), 2);
			} else if (channelIndex == 2){
				if(BattleController.memberRoles != null && BattleController.memberRoles.length > 0){
					GameMessageHandler.appendChatMessage("-1", chatText.toString(), 3);
				}
			}

			FenmeRio.showMainScreen();
			return;
		case 4:
			// Removes the back command from the shared debugForm, so commands from earlier mode 4
			// dialogs do not build up on it.
			if (command == this.backCommand) {
				debugForm.removeCommand(this.backCommand);
				FenmeRio.showMainScreen();
			}
			return;
		case 11:
			if (command == this.backCommand) {
				removeCommand(this.backCommand);
				// Modes 11 and 12 go back to canvas state 1 with rendering re-enabled, instead of
				// calling FenmeRio.showMainScreen as most other modes do.
				MainCanvas.renderEnabled = true;
				MainCanvas.setState((byte) 1);
			}
			return;
		case 12:
			if (command == this.backCommand) {
				removeCommand(this.backCommand);
				MainCanvas.renderEnabled = true;
				MainCanvas.setState((byte) 1);
			}
			return;
		case 13:
		case 14:
			// Back empties this form completely and resets BattleController.dialog.mode to 0
			// before leaving.
			if (command == this.backCommand) {
				removeCommand(this.backCommand);
				removeCommand(this.submitCommand);
				deleteAll();
				this.nameField = null;
				this.titleField = null;
				this.bodyField = null;
				
				BattleController.dialog.mode = 0;
				FenmeRio.showMainScreen();
			} else if (command == this.submitCommand) {
				String name = this.nameField.getString();
				String title = this.titleField.getString();
				String body = this.bodyField.getString();
				// The recipient and title must be non-blank; the body may be empty or null.
				if (name == null || name.trim().equals("")) {
					FenmeRio.showAlert("请输入传书对象", 5000);
					return;
				}
				if (title == null || title.trim().equals("")) {
					FenmeRio.showAlert("标题不能为空", 5000);
					return;
				}
				// correspondent holds the recipient, then the title and the body. Mode 15 writes the
				// same three fields into the existing currentMail instead of a new letter.
				Mail mi = new Mail();
				mi.setCorrespondent(name);
				mi.setTitle(title);
				mi.setBody(body);
				MenuPanel.currentMail = mi;
				// After the draft is stored, the same five-option menu 0x39, screen state 28 and
				// description 14 are set up as in mode 15.
				BattleController.dialog.setupMenu(0x39, null,
						new String[] { "发送", "编辑", "附件", "移除", "收费" });
				BattleController.screenState = 28;
				BattleController.dialog.updateDescription(14);
				FenmeRio.showMainScreen();
			}
			break;
		case 15:
			if (command == this.backCommand) {
				removeCommand(this.backCommand);
				removeCommand(this.submitCommand);
				deleteAll();
				this.nameField = null;
				this.titleField = null;
				this.bodyField = null;
				
				BattleController.dialog.mode = 0;
				FenmeRio.showMainScreen();
			} else if (command == this.submitCommand) {
				String name = this.nameField.getString();
				String title = this.titleField.getString();
				String body = this.bodyField.getString();
				if (name == null || name.trim().equals("")) {
					FenmeRio.showAlert("请输入传书对象", 5000);
					return;
				}
				if (title == null || title.trim().equals("")) {
					FenmeRio.showAlert("标题不能为空", 5000);
					return;
				}
				// Updating the draft in place keeps any other reference to currentMail in step
				// with the edit.
				MenuPanel.currentMail.setCorrespondent(name);
				MenuPanel.currentMail.setTitle(title);
				MenuPanel.currentMail.setBody(body);
				BattleController.dialog.setupMenu(0x39, null,
						new String[] { "发送", "编辑", "附件", "移除", "收费" });
				BattleController.screenState = 28;
				BattleController.dialog.updateDescription(14);
				FenmeRio.showMainScreen();
			}
			break;
		}
	}

	/**
	 * Picks a base sprite number from gender and camp: 1 for the literal set for the first gender
	 * option combined with the first camp literal, 1001 for that gender with any other camp, and
	 * 101 or 1101 for any other gender. Colours and titles depend only on the camp. The three
	 * slots then load sprite number roleId plus 200 times the slot, so 1101 gives files 1101, 1301
	 * and 1501.
	 */
	private void applyTheme(String gender, String camp) {

		int i = 0;
		int roleId = 1;
		int offset = 0;
		if (gender.equals("男性")) {
			if (camp.equals("正派")) {
				roleId = 1;
				offset = 200;
				MenuPanel.roleColors[0] = 0xffec17;
				MenuPanel.roleColors[1] = 0x17e5f3;
				MenuPanel.roleColors[2] = 0x8a25ab;
				MenuPanel.roleTitles[0] = TitleNames.titleOne;
				MenuPanel.roleTitles[1] = TitleNames.titleTwo;
				MenuPanel.roleTitles[2] = TitleNames.titleThree;
			} else {
				roleId = 1001;
				offset = 200;
				MenuPanel.roleColors[0] = 0xf71e1b;
				MenuPanel.roleColors[1] = 0xf91ed3;
				MenuPanel.roleColors[2] = 0xbeff22;	
				MenuPanel.roleTitles[0] = TitleNames.titleFour;
				MenuPanel.roleTitles[1] = TitleNames.titleFive;
				MenuPanel.roleTitles[2] = TitleNames.titleSix;
			}
		} else {
			if (camp.equals("正派")) {
				roleId = 101;
				offset = 200;
				MenuPanel.roleColors[0] = 0xffec17;
				MenuPanel.roleColors[1] = 0x17e5f3;
				MenuPanel.roleColors[2] = 0x8a25ab;
				MenuPanel.roleTitles[0] = TitleNames.titleOne;
				MenuPanel.roleTitles[1] = TitleNames.titleTwo;
				MenuPanel.roleTitles[2] = TitleNames.titleThree;

			} else {
				roleId = 1101;
				offset = 200;
				MenuPanel.roleColors[0] = 0xf71e1b;
				MenuPanel.roleColors[1] = 0xf91ed3;
				MenuPanel.roleColors[2] = 0xbeff22;
				MenuPanel.roleTitles[0] = TitleNames.titleFour;
				MenuPanel.roleTitles[1] = TitleNames.titleFive;
				MenuPanel.roleTitles[2] = TitleNames.titleSix;
			}
		}
		for (i = 0; i < 3; i++) {
			MenuPanel.roleSprites[i] = null;
			// The sprite file and its image share one number, and replacing the slot's sprite here
			// drops the sprites of any earlier theme.
			MenuPanel.roleSprites[i] = new Sprite("/role_base" + (roleId + offset * i) + ".sprite", "/role_base" + (roleId + offset * i) + ".png");
			MenuPanel.roleSprites[i].setAction(6);
			MenuPanel.roleSprites[i].setFrameDelay(100);
			// Back images do not depend on the theme, so each one is loaded once and kept across
			// later calls.
			if (MenuPanel.roleBackImages[i] == null) {
				MenuPanel.roleBackImages[i] = GraphicsUtil.loadImage("/back_role" + (i + 1) + ".png");
			}
			// Each slot gets a fixed value, the same for every gender and camp.
			if (i == 0) {
				MenuPanel.menuIndexes[i] = 0x838254;
			}
			if (i == 1) {
				MenuPanel.menuIndexes[i] = 0xB09FA5;
			}
			if (i == 2) {
				MenuPanel.menuIndexes[i] = 0x82958E;
			}
		}
	}

	/**
	 * Returns true only when the name contains none of a fixed set of characters: backslash,
	 * space, '|', '@', '&' and the further characters listed by code point. An empty name passes.
	 * The name must not be null, since indexOf would throw NullPointerException.
	 */
	private static boolean isValidName(String name) {
		if (name.indexOf('\\') == -1 && name.indexOf(" ") == -1 
				&& name.indexOf('|') == -1 && name.indexOf('@') == -1 
				&& name.indexOf('&') == -1 && name.indexOf(20320) == -1 
				&& name.indexOf(25105) == -1 && name.indexOf(20182) == -1 
				&& name.indexOf(22905) == -1 && name.indexOf(23427) == -1 
				&& name.indexOf(12290) == -1 && name.indexOf(65292) == -1 
				&& name.indexOf(12289) == -1 && name.indexOf(183) == -1 
				&& name.indexOf(12288) == -1 && name.indexOf(12298) == -1 
				&& name.indexOf(12299) == -1 && name.indexOf(65288) == -1
				&& name.indexOf(65289) == -1 && name.indexOf(12304) == -1
				&& name.indexOf(12305) == -1 && name.indexOf(12302) == -1 
				&& name.indexOf(12303) == -1 && name.indexOf(65371) == -1 
				&& name.indexOf(65373) == -1 && name.indexOf(8212) == -1
				&& name.indexOf(8230) == -1 && name.indexOf(65374) == -1 
				&& name.indexOf(65307) == -1 && name.indexOf(65306) == -1
				&& name.indexOf(8216) == -1 && name.indexOf(8217) == -1 
				&& name.indexOf(8220) == -1 && name.indexOf(8221) == -1 
				&& name.indexOf(65281) == -1 && name.indexOf(65311) == -1
				&& name.indexOf(65509) == -1 && name.indexOf(215) == -1
				&& name.indexOf(65283) == -1 && name.indexOf(65285) == -1  
				&& name.indexOf(65290) == -1 && name.indexOf(65312) == -1 
				&& name.indexOf(65284) == -1 && name.indexOf(65342) == -1 
				&& name.indexOf(65286) == -1 && name.indexOf(65309) == -1 
				) {
			return true;
		}
		return false;
	}

	/**
	 * Splits text on '|' into the shared table. Every later constructor call reads labels from it
	 * by index, so this must run before a dialog is built, and the text must have more parts than
	 * the highest index the mode reads.
	 */
	protected static void loadStrings(String text) {
		strings = null;
		strings = GraphicsUtil.splitToStrings(text, '|');
	}

	
	/**
	 * Inserts '@' followed by the character at the caret of titleField. Any exception is discarded
	 * and the field stays unchanged, for example when a mode builds no titleField or when the
	 * insert would exceed the field's maximum size.
	 */
	public void appendChar(char s) {
		try {
			titleField.insert("@" + s, titleField.getCaretPosition());
		} catch (Exception exception) {
			
		}
	}

}

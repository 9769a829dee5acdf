/*
 * Represents one command as a single text record. The constructor stamps it with the next
 * sequential UID from Const. serializeToString writes UID, room flag, room UID, name and
 * parameters in that order, and deserializeFromString reads the same layout back.
 */
package cz.valdetix.radicalchat;

public class Command {
	public String UID = "";
	public boolean isRoomCommand = false;
	public String clientRoomUID = "";
	public String commandName = String.valueOf("");
	public String commandParams = "";

	public static String COMMAND_OPENWEBPAGE = "commandOpenWebPage";
	public static String COMMAND_REJECTCONNECTION = "COMMAND_REJECTCONNECTION";
	public static String COMMAND_SETNEXTCHECK = "COMMAND_SETNEXTCHECK";
	public static String COMMAND_SETDESCRIPTION = "COMMAND_SETDESCRIPTION";
	public static String COMMAND_CLOSEROOM = "COMMAND_CLOSEROOM";

	public static String COMMAND_STOPSTREAMING = "COMMAND_STOPSTREAMING";

	public static String COMMAND_SETDEFAULTNEXTCHECK = "COMMAND_SETDEFAULTNEXTCHECK";

	public static String COMMAND_UPDATESKINOBJECT = "COMMAND_UPDATESKINOBJECT";
	public static String COMMAND_DELETEALLSKINOBJECTUPDATES = "COMMAND_DELETEALLSKINOBJECTUPDATES";

	public Command() {
		UID = Const.generateNextContinuousUID();
	}

	public String serializeToString() {
		String roomCommand;

		if (isRoomCommand) {
			roomCommand = "true";
		}
		else {
			roomCommand = "false";
		}
		return (
			"Command" + Const.SEPARATOR +
			UID + Const.SEPARATOR +
			roomCommand + Const.SEPARATOR +
			clientRoomUID + Const.SEPARATOR +
			commandName + Const.SEPARATOR +
			commandParams + Const.NEWLINE
		);
	}

	public void deserializeFromString(String value) {
		String arr[] = value.split(Const.NEWLINE);
		String commandData[] = null;
		for (int i=0; i<arr.length; i++) {
			if (arr[i].indexOf("Command" + Const.SEPARATOR) == 0) {
				// The limit of 6 leaves any further separators inside the last field, so
				// Command~~101~~true~~r1~~X~~a=1~~b=2 gives the parameters a=1~~b=2.
				commandData = arr[i].split(Const.SEPARATOR, 6);
				break;
			}
		}

		// Any other field count, or no Command record at all, clears only the name and parameters
		// and logs a warning; the UID and room fields keep their current values.
		if (commandData != null && commandData.length == 6) {
			UID = commandData[1];
			// Only the exact text true sets the flag; anything else clears it.
			if (commandData[2].equals("true")) {
				isRoomCommand = true;
			}
			else {
				isRoomCommand = false;
			}
			clientRoomUID = commandData[3];
			commandName = commandData[4];
			commandParams = commandData[5];
		}
		else {
			commandName = "";
			commandParams = "";

			Logger.warn("No command data were found during attempt to deserialize command.");
		}
	}

}

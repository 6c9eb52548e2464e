package javax.microedition.lcdui;

import java.lang.reflect.Field;
import java.util.Vector;

/** Test access to what MIDP keeps package-private: a screen's commands, listener and select command. */
public final class Probe {

	public static Vector commands(Displayable d) {
		return d.getCommands();
	}

	public static CommandListener listener(Displayable d) {
		return d.getCommandListener();
	}

	public static Command selectCommand(List list) throws Exception {
		Field f = List.class.getDeclaredField("selCommand");
		f.setAccessible(true);
		return (Command) f.get(list);
	}

	public static boolean isMultiple(List list) {
		return list.choiceGroup.choiceType == Choice.MULTIPLE;
	}

	/** Sets the text of a field as typing would, telling the form's item state listener. */
	public static void type(Form form, TextField field, String text) {
		field.setString(text);
		if (form.itemStateListener != null) {
			form.itemStateListener.itemStateChanged(field);
		}
	}
}

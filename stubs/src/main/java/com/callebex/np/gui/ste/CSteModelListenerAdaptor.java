package com.callebex.np.gui.ste;

/**
 * Stand-in for the NP framework's listener of a single-table model's commands: told of each
 * command before the model acts on it.
 */
public class CSteModelListenerAdaptor {
	protected int on_actionPerformed(String action) {
		return 0;
	}
}

/*
 * Top-level window for the notes screen. The base frame receives the title, and getStemodel
 * supplies a Pub_notes_ste bound to this frame.
 */
package com.callebex.npbusi.saset.bms_sa_rec.notes;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public class Pub_notes_frame extends Steframe {

	public Pub_notes_frame() {
		super("银行票据管理");
	}

	protected CSteModel getStemodel() {
		return new Pub_notes_ste(this);
	}

	/**
	 * Builds the window, sizes it to its contents with pack, then shows it.
	 */
	public static void main(String[] args) {
		Pub_notes_frame test = new Pub_notes_frame();
		test.pack();
		test.setVisible(true);
	}

}

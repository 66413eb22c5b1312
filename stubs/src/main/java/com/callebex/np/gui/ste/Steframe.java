package com.callebex.np.gui.ste;

import com.callebex.np.gui.control.CFrame;

import java.awt.BorderLayout;

/**
 * Stand-in for the NP framework's window of one single-table model: getStemodel() is called once,
 * when the frame is packed, and the model's toolbar gets the buttons installed for this class.
 */
public abstract class Steframe extends CFrame {
	private static final long serialVersionUID = 1L;
	private CSteModel stemodel;
	private String opid;

	public Steframe(String title) {
		super(title);
	}

	protected abstract CSteModel getStemodel();

	public CSteModel getCreatedStemodel() {
		return stemodel;
	}

	/** The menu operation of the screen; permissions here are kept by model class, so it only is kept. */
	public void setOpid(String opid) {
		this.opid = opid;
	}



	public void pack() {
		if (stemodel == null) {
			stemodel = getStemodel();
			getContentPane().add(stemodel.getRootpanel(), BorderLayout.CENTER);
			addInstalledButtons(stemodel.getToolbar(), stemodel, stemodel);
			setSize(900, 600);
		}
		super.pack();
		setSize(Math.max(getWidth(), 900), Math.max(getHeight(), 600));
	}
}

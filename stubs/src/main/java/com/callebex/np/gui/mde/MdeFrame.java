package com.callebex.np.gui.mde;

import com.callebex.np.gui.control.CFrame;

import java.awt.BorderLayout;

/**
 * Stand-in for the NP framework's window of one master/detail model: getMdeModel() is called once,
 * when the frame is packed, and the model's toolbar gets the buttons installed for this class.
 */
public abstract class MdeFrame extends CFrame {
	private static final long serialVersionUID = 1L;
	private CMdeModel mdemodel;

	public MdeFrame(String title) {
		super(title);
	}

	protected abstract CMdeModel getMdeModel();

	public CMdeModel getCreatedMdemodel() {
		return mdemodel;
	}

	public void pack() {
		if (mdemodel == null) {
			mdemodel = getMdeModel();
			getContentPane().add(mdemodel.getRootpanel(), BorderLayout.CENTER);
			addInstalledButtons(mdemodel.getToolbar(), mdemodel, mdemodel.getMasterModel());
		}
		super.pack();
		fitScreen(1000, 700);
	}
}

/*
 * Opens the quality inspection sheet printing window. The frame passes its title to Steframe and
 * supplies a Print_quality_ste as its model. main shows the window on its own.
 */
package com.callebex.npbusi.sales.quchkprint;

import com.callebex.np.gui.ste.CSteModel;
import com.callebex.np.gui.ste.Steframe;

public  class Print_quality_frame extends Steframe{
    public Print_quality_frame() {
        super("打印质检单");
    }

    protected CSteModel getStemodel(){
        return new Print_quality_ste(this);
    }

    public static void main(String[] args) {
        Print_quality_frame frame = new Print_quality_frame();
        frame.pack();
        frame.setVisible(true);

    }
}

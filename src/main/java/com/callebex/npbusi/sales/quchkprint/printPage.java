/*
 * Fixes a page of 76 by 297 millimetres. getWidth and getHeight return the millimetre value
 * divided by 25.4 and then by 72, so for 76 that gives about 0.0416. The imageable origin is 0 and
 * the imageable size is the raw millimetre numbers. All other overrides delegate to PageFormat.
 */
package com.callebex.npbusi.sales.quchkprint;

import java.awt.print.PageFormat;
import java.awt.print.Paper;

public class printPage extends PageFormat{

    private double pageWidth =  76;
    private double pageHeight =   297;

    public double getWidth(){
    	return (pageWidth/25.4)/72;
    }
    public double getHeight(){
    	return (pageHeight/25.4)/72;
    }
    public double getImageableX() {
        return 0;
    }
    public double getImageableY() {
        return 0;
    }
    public double getImageableWidth() {
        return pageWidth;
    }
    public double getImageableHeight() {
        return pageHeight;
    }
    public Paper getPaper() { 
        return super.getPaper();
    }
    public void setPaper(Paper p) {
        super.setPaper(p);
        
    }
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
    }
    public int getOrientation() {
        return super.getOrientation();
    }
    public double[] getMatrix() {
        return super.getMatrix();
    }   
}

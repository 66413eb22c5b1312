package com.callebex.np.gui.ste;

import java.util.ArrayList;

/**
 * Stand-in for the NP framework's query conditions of a lookup: the query fields shown above its
 * grid.
 */
public class Querycond extends ArrayList<Querycondline> {
	private static final long serialVersionUID = 1L;
}

package com.callebex.np.communicate;

/**
 * Stand-in for the NP framework's command base: one element of a request or a reply.
 */
public abstract class Command {
}

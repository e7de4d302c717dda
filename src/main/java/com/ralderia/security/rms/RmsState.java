package com.ralderia.security.rms;

/**
 * Holds information related to the
 * rights management engine state.
 *
 */
class RmsState
{
    /**
     * Single shared instance, created eagerly when the class loads.
     */
    private static RmsState instance = new RmsState();
    private boolean initialized;

    private RmsState()
    {
        initialized = false;
    }

    static RmsState getInstance()
    {
        return instance;
    }

    /**
     * Returns the engine to the uninitialized state it has after construction.
     */
    public void reset()
    {
        initialized = false;
    }
}

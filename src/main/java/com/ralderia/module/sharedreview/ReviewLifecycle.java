package com.ralderia.module.sharedreview;

public interface ReviewLifecycle {

    void start();

    void stop();
}

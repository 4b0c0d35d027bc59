/*
 * Runnable wrapper that calls MainActivity.startScan on whatever thread runs it.
 */
package com.example.txtreader;

class MainInitTask implements Runnable{
    final MainActivity activity;

    MainInitTask(MainActivity mainActivity){
        activity = mainActivity;
    }

    @Override
    public void run(){
        activity.startScan();
    }
}

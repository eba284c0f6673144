package com.jalderel.kompasviewer;

/**
 * Прослушиватель обратных вызовов из нативного кода.
 */
public interface NativeCallListener {
    void onNativeVoidCall();

    void onNativeIntCall(int value);
    
    int onNativeStringCall(String path);
    
    int isFileExist(String path);
    
    byte[] findFile(String path);
}

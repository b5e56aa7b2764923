/*
 * Contract for showing focus progress: started, succeeded, failed, cleared.
 */
package cn.quavitia.kxcamera.ui;

public interface FocusIndicator {
    
    void showStart();
    
    void showSuccess(boolean timeout);
    void showFail(boolean timeout);
    void clear();

}

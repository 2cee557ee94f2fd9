package com.mivorio.dev742675.app874712;

import android.widget.Toast;

/**
 * <p>The runnable to pop up a notice that track info could not be retrieved.</p>
 */
final class Audio448576InfoErrorRunnable implements Runnable {
    final Audio448558         owner;
    
    // Constructor we need to initialize our final member variables
    Audio448576InfoErrorRunnable(Audio448558 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        
        // Only a toast is shown; the track info fields and showingTrackInfo are left unchanged.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

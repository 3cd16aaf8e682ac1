// Stand-in for androidx.lifecycle:lifecycle-viewmodel (an AAR): ViewModel, kept by its store and cleared
// with it.
package androidx.lifecycle;

public abstract class ViewModel {
    protected void onCleared() {
    }

    final void clear() {
        onCleared();
    }
}

// Stand-in for androidx.lifecycle:lifecycle-viewmodel (an AAR).
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    ViewModelStore getViewModelStore();
}

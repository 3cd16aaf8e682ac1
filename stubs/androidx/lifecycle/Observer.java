// Stand-in for androidx.lifecycle:lifecycle-livedata-core (an AAR): the LiveData observer.
package androidx.lifecycle;

public interface Observer<T> {
    void onChanged(T t);
}

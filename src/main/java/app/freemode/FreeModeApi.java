/*
 * Contract for changing or loading free-mode state; failures on change carry a message, failures
 * on load do not.
 */
package app.freemode;

public interface FreeModeApi {
   void setFreeMode(int freeMode, FreeFetchCallback callback);

   void loadFreeInfo(FreeLoadCallback callback);

   public interface FreeFetchCallback {
      void onSuccess(FreeModeInfo info);

      void onFail(String msg);
   }

   public interface FreeLoadCallback {
      void onLoadSuccess(FreeModeInfo info);

      void onLoadFail();
   }
}

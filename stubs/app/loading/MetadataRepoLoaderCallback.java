package app.loading;

import app.services.ServiceLocator;

/** Stand-in for androidx.emoji2's MetadataRepoLoaderCallback. */
public interface MetadataRepoLoaderCallback {
    void onLoaded(ServiceLocator metadataRepo);

    void onError(Throwable error);
}

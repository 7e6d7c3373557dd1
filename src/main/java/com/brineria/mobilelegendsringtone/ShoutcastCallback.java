package com.brineria.mobilelegendsringtone;

final class ShoutcastCallback implements MetadataFetchTask.DialogCallback {
    final Audio476081 owner;
    final AudioItem item;

    ShoutcastCallback(Audio476081 owner, AudioItem item) {
       this.owner = owner;
       this.item = item;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
       // The item passed at construction is shown with the fetched info.
       owner.showShoutcastInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
       // Only these two codes keep the URL in lastBadHtml; other codes are dropped.
       switch (errorCode) {
          case MetadataFetchTask.ERROR_HTTP_STATUS:
          case MetadataFetchTask.ERROR_NOT_SHOUTCAST:
             owner.lastBadHtml = url; // Remember the URL for these error codes
       }
    }
 }

/*
 * Takes the tags read for one AudioItem and writes them, with the item's own title and
 * description, into the Audio218944 screen's track fields before opening dialog 2.
 */
package com.pelbetia.ninjaopovespa.nellakharisma;

final class Audio218944TrackInfoListener
  implements TrackInfoListener
{
  final Audio218944 activity;
  final AudioItem item;

  Audio218944TrackInfoListener(Audio218944 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    this.activity.removeDialog(3);
    // Pending track info is cleared before any field is written, as in
    // Audio218944ShowTrackInfoRunnable.
    this.activity.clearPendingTrackInfo();
    // The title always comes from the item, never from the tags.
    this.activity.trackTitle = this.item.title;
    // Without track info, artist, album and year are cleared rather than left holding the previous
    // track's values.
    if (trackInfo != null)
    {
      this.activity.trackArtist = trackInfo.artist;
      this.activity.trackAlbum = trackInfo.album;
      this.activity.trackYear = trackInfo.year;
    }
    else
    {
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    // The shoutcast field is blank on this path whatever the tags hold.
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    // Set before showDialog(2) so the dialog is built with the flag already true.
    this.activity.showingTrackInfo = true;
    // Here updateSeekBar runs after the views are refreshed, just before the dialog opens.
    this.activity.updateSeekBar();
    this.activity.showDialog(2);
  }
}

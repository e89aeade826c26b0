echo assets

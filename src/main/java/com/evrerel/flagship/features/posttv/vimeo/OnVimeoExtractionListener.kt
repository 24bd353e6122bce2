package com.evrerel.flagship.features.posttv.vimeo

/**
 * OnVimeoExtractionListener interface
 */
interface OnVimeoExtractionListener {
  /**
   * On load.
   *
   * @param vimeoVideo the vimeo video
   */
  fun onSuccess(vimeoVideo: VimeoVideo?)

  /**
   * On failure.
   */
  fun onFailure(e: Throwable)
}

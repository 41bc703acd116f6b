package sound

/** A sound loaded into the pool of a [SoundCache]. */
class SoundStream

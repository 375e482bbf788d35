/*
 * Lists the playback kinds; STREAM is the only one.
 */
package com.teldeto.bharatanenenumoviesong;

/**
 * How the audio is played; sent to AudioService as the PLAYER_TYPE ordinal.
 */
public enum PlayerType {
  STREAM
}

package com.renrevex.mods;

public final class R {
  private R() {}
}

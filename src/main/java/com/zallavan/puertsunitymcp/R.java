package com.zallavan.puertsunitymcp;

public final class R {
  private R() {}
}

package com.veldarel.notify;

public final class R {
  private R() {
  }
}

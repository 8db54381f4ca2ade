package com.aigestudio.pandora;

public final class R {
}

package com.mx.garralia.syncutils;

public abstract class BaseSync extends AbstractSync {
}

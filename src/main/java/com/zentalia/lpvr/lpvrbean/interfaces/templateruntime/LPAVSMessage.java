package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * 根模板，用来创建所有模板
 */
public class LPAVSMessage {
}

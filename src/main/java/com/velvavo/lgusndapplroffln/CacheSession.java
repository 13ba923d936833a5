package com.velvavo.lgusndapplroffln;

// A screen's session with AudioCacheService. The screens hold one while the cache service is bound
// and drop it when the service disconnects.
public class CacheSession {
}

// Stand-in for Matisse's Glide thumbnail engine: the replacement picker is the system's, which
// draws its own thumbnails, so there is nothing for the engine to load.
package com.zhihu.matisse.engine.impl;

public class GlideEngine {
}

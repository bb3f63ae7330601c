package com.elteno.mstory.android;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The activity that hosts the Unity player. MainActivity extends it with the game's native calls.
 */
public class QuickUnityPlayerproxyActivity extends UnityPlayerActivity {
}

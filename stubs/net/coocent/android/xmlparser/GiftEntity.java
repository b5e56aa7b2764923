package net.coocent.android.xmlparser;

/**
 * Stand-in for the cross-promotion SDK's app entry. The stand-in loads none, so it holds nothing.
 */
public class GiftEntity {
}

package xone.interfaces;

/**
 * The kind of a runtime member.
 */
public enum RuntimeTypeInfoType {
	RTTI_FUNCTION,
	RTTI_PROPERTY
}

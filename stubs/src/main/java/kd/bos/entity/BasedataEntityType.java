/* Stand-in for the host platform class kd.bos.entity.BasedataEntityType: the type of a base data entity. */
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
}

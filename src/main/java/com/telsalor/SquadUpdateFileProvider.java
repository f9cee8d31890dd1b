/*
 * Declares a final file provider that adds nothing to BaseFileProvider.
 */
package com.telsalor;

import unnamed.BaseFileProvider;

public final class SquadUpdateFileProvider extends BaseFileProvider {
}

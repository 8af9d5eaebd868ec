package com.talnolio.jrebel.remoting.metrics;

import com.talnolio.jrebel.remoting.Project;

import java.util.List;

/**
 * Handed in by the IDE: the projects that currently sync to remote servers.
 */
public interface RemotingProjectListCallback {
  List<Project> getAllRemotingProjects();
}

/* Stand-in name for Play services TaskCompletionSource: the same class as app.tasks.TaskSource. */
package tasks

typealias ResultCallback = app.tasks.TaskSource
